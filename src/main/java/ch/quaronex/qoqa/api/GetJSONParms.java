package ch.quaronex.qoqa.api;

/** 
 * Objet servant à passé les params à la tache asynchrone selon le principe AsyncTask
 *
 */
class GetJSONParms {
	/**
	 * Package-private, so classes in this package read them directly.
	 */
	String url ;
	ActionPostExecute action ;
	/**
	 * @param url l'adresse à query pour obtenir le json.
	 * @param action l'action asynchrone à executer une fois le json recu
	 */
	public GetJSONParms( String url , ActionPostExecute action ) {
		this.url = url ;
		this.action = action ;
	}
}

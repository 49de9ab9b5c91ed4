package ch.quaronex.qoqa.api;

/** 
 * Objet servant à effectuer une action
 * Voir la methode Action(String result) plus bas 
 */
interface ActionPostExecute {
	/**
	 * @param result le texte obtenu a partir de l'url envoyée dans GetJSONParms 
	 */
	public void Action(String result);
}

/*
 * Checks the api classes outside the screens. Deal and its Offer must keep what they read when a
 * key is missing or a date fails to parse. Shop must survive a Parcel, order by TLD then id, and
 * choose a language. Qoqa must complete the shop list served by ApiServer. getCurrentDeal must
 * answer from its cache or fetch again depending on its flag. The JSON strings use single quotes,
 * which org.json accepts.
 */
package ch.quaronex.qoqa.api;

import static ch.quaronex.qoqa.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import apiserver.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Test
    public void dealKeepsWhatWasReadBeforeAMissingKeyOrABadDate() throws Exception {
        // content is the first key missing, so id and title are kept while content and later
        // fields stay unset.
        Deal missing = new Deal(new JSONObject("{'data':{'id':7,'title':'Lampe','offers':[{}]}}"));
        assertEquals(7, missing.id);
        assertEquals("Lampe", missing.title);
        assertNull(missing.content);
        assertTrue(missing.offers.isEmpty());
        // With no dates read, the deal counts as expired.
        assertTrue(missing.isExpired());

        // "demain" fails to parse as start_at, which leaves start_at and currency, read after it,
        // null while content, read before it, is kept.
        Deal badDate = new Deal(new JSONObject("{'data':{'id':7,'title':'Lampe','content':'','start_at':'demain',"
                + "'stop_at':'2030-01-01 00:00:00','currency':'CHF','offers':[]}}"));
        assertEquals("", badDate.content);
        assertNull(badDate.start_at);
        assertNull(badDate.currency);

        // An offer's delivery date that fails to parse is dropped, and the offer is read on.
        Deal.Offer offer = badDate.new Offer(new JSONObject("{'id':1,'stock':5,'currency':'CHF','vat':7.7,'status':'active',"
                + "'unit_price':100,'regular_price':0,'regular_price_type':'','lot_size':1,'delivery_at':'bientôt',"
                + "'images':[],'products':[],'buyphrase':{'text':'Oui'}}"));
        assertNull(offer.delivery_at);
        assertEquals(7.7f, offer.vat, 0f);
        // The buyphrase object's text becomes a one-element list.
        assertEquals(Arrays.asList("Oui"), offer.buyPhrases);
    }

    @Test
    public void shopParcelsOrdersAndFallsBackOnItsLanguage() {
        MediasData medias = new MediasData();
        medias.square_logo = "a";
        medias.header_logo = "b";
        medias.soldout_banner = "c";
        medias.soldout_variation = "d";
        Shop shop = new Shop(4, "Cuisine.ch", "www.qooking.ch", medias, new ArrayList<String>(Arrays.asList("de", "it")));
        Parcel parcel = Parcel.obtain();
        shop.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading back from position 0 gives a copy built only from the parcel's contents.
        Shop copy = Shop.CREATOR.createFromParcel(parcel);
        // toString shows the name, then the id and host in brackets.
        assertEquals("Cuisine.ch (4:www.qooking.ch)", copy.toString());
        assertEquals("a b c d", copy.medias.square_logo + " " + copy.medias.header_logo + " "
                + copy.medias.soldout_banner + " " + copy.medias.soldout_variation);
        assertEquals(shop.languages, copy.languages);

        Shop fr = new Shop(1, "Atelier.fr", "www.atelier-demo.fr", medias, new ArrayList<String>(Arrays.asList("de", "fr")));
        Shop noDot = new Shop(9, "Local", "localhost", medias, new ArrayList<String>());
        assertTrue(shop.compareTo(fr) < 0); // "ch" before "fr", whatever the ids
        // Same TLD, so the lower id comes first: 4 before 9.
        assertTrue(shop.compareTo(new Shop(9, "", "x.ch", medias, null)) < 0);
        // null sorts before any shop.
        assertEquals(1, shop.compareTo(null));
        // With no dot in the host, the whole host is its TLD.
        assertEquals("localhost", noDot.getTLD());

        // Qoqa.lang is "fr", which this shop offers.
        assertEquals("fr", fr.getLang());
        assertEquals("de", shop.getLang()); // Qoqa.lang "fr" is not offered: the shop's first
        // With no languages listed, Qoqa.lang itself is returned.
        assertEquals("fr", noDot.getLang());
    }

    @Test
    public void qoqaAddsItsShopsOnlyWhenAbsentAndNotToAnEmptyList() throws Exception {
        // www.qooking.ch is in the list (as Cuisine.ch): only Qids.ch and Qchef.fr are added, with the
        // first shop's media but their own header logo.
        List<Shop> shops = shops();
        assertEquals("Cuisine.ch Qids.ch", shops.get(2).name + " " + shops.get(3).name);
        assertEquals(shops.get(0).medias.soldout_banner, shops.get(3).medias.soldout_banner);
        assertEquals("https://static.qoqa.com/frontend3/images/logos/flat/qids_ch.png", shops.get(3).medias.header_logo);

        // Data with an empty shop list is swapped in through the ApiServer.DATA property; the
        // result must stay empty with no shops added.
        File empty = File.createTempFile("api-data", ".json");
        Files.write(empty.toPath(), "{'languages':['fr'],'shops':[],'deals':{}}".getBytes());
        String data = System.getProperty(ApiServer.DATA);
        System.setProperty(ApiServer.DATA, empty.getPath());
        try {
            assertTrue(shops().isEmpty());
        } finally {
            // Restored so the other tests read the usual data.
            System.setProperty(ApiServer.DATA, data);
        }
    }

    @Test
    public void aCallbackAskingAgainAndRefreshAllDealsFetchTheDealsAgain() throws Exception {
        ApiServer.start();
        Qoqa qoqa = new Qoqa();
        List<List<Shop>> lists = new ArrayList<List<Shop>>();
        // A null activity, as in the widget.
        qoqa.refreshShops(lists::add, null);
        waitFor(() -> !lists.isEmpty());
        Shop shop = lists.get(0).get(0);
        List<Deal> deals = new ArrayList<Deal>();
        shop.getCurrentDeal((s, deal) -> deals.add(deal), true);
        waitFor(() -> deals.size() == 1);
        shop.getCurrentDeal((s, deal) -> deals.add(deal), true);
        // true answers with the same instance, without a new fetch.
        assertTrue(deals.get(1) == deals.get(0)); // from the cache

        List<Deal> again = new ArrayList<Deal>();
        shop.getCurrentDeal(new Shop.CurrentDealReady() {
            public void actionCurrentDealReady(Shop s, Deal deal) {
                // The first answer, fetched with false, asks again with false from inside its own
                // callback; the second answer must still arrive.
                if (again.add(deal) && again.size() == 1) s.getCurrentDeal(this, false);
            }
        }, false);
        waitFor(() -> again.size() == 2);

        // refreshAllDeals makes the shops fetch again, so repeated cached reads eventually give a
        // new instance.
        qoqa.refreshAllDeals();
        waitFor(() -> {
            shop.getCurrentDeal((s, deal) -> deals.add(deal), true);
            return deals.get(deals.size() - 1) != deals.get(0);
        });
        // The instance is new, but the deal served is still id 101.
        assertEquals(101, deals.get(deals.size() - 1).id);
    }

    /**
     * Starts ApiServer and returns the first list Qoqa hands back, with no activity.
     */
    private static List<Shop> shops() throws Exception {
        ApiServer.start();
        List<List<Shop>> lists = new ArrayList<List<Shop>>();
        new Qoqa().refreshShops(lists::add, null);
        waitFor(() -> !lists.isEmpty());
        return lists.get(0);
    }
}

/*
 * Runs each ApiHandler call under Robolectric against the server from TestApp.server() and checks
 * the objects its success callback hands back. setUp first fetches a key with gateKeeper and
 * stores it with Constants.setSnakeOil, and settle hands control to TestApp after each test.
 * Callbacks arrive asynchronously: each test captures the result in an AtomicReference and blocks
 * in await until it is non-null, so a call ending in fail, which stores nothing in most tests,
 * never satisfies the wait. parcelled round-trips results through a Parcel to exercise their
 * Parcelable code, and assertOverHttps inspects the request URLs the server logged.
 */
package com.ralranex.fuelfinder_lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralranex.fuelfinder_lib.TestApp;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleSteps;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.domainobjects.Promotion;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.domainobjects.StationFeature;
import com.ralranex.fuelfinder_lib.interfaces.GateKeeperCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetAddressCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetAllLangsCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetCountriesCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetDirectionsCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetDistanceCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetMenuImageByRegionCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetNearestStationCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadFiltersCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadMarkersCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadPromosCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadSettingsLangTaskCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadStationsDetailsCallback;
import com.ralranex.fuelfinder_lib.interfaces.PullCopyCallback;
import com.ralranex.fuelfinder_lib.interfaces.RegisterCallback;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/** Each ApiHandler call through the real ApiBuilder, GeoCoder and MarkerHelper against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {

    /**
     * Runs after every test, so whatever TestApp.settle finishes off is done before the next setUp
     * starts new calls.
     */
    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    /**
     * The API base for great britain, used by the calls whose country is not what the test checks.
     */
    private static final String GB = Constants.getUrl("great britain");
    private static final String GEOCODE = "http://maps.googleapis.com/maps/api/geocode/json?";
    /**
     * Also plain http; the directions test checks only the parsed route, not the scheme of the
     * request.
     */
    private static final String DIRECTIONS = "http://maps.googleapis.com/maps/api/directions/json?";

    /**
     * Created fresh for each test in setUp and passed to most handler calls.
     */
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Fetched first, before gateKeeper makes the first request of the test.
        TestApp.server();
        mActivity = Robolectric.setupActivity(Activity.class);
        final AtomicReference<String> key = new AtomicReference<String>();
        // The gatekeeper's response is the key itself; fail stores nothing, so if the handshake
        // fails, await on the next lines never gets a value.
        ApiHandler.gateKeeper("1.0", "android", mActivity, new GateKeeperCallback() {
            public void success(String response) {
                key.set(response);
            }

            public void fail() {
            }
        });
        // Stores the key for the requests that follow; requestsWithoutTheGatekeepersKeyGiveNull
        // shows that a wrong key makes getCountries deliver a null list. Because the key is set
        // again before each test, that test's wrong key does not reach the others.
        Constants.setSnakeOil(await(key));
    }

    /** The requests whose URL holds the text went, each of them, over https. */
    private static void assertOverHttps(String text) throws Exception {
        // seen makes the check fail when no logged request contains the text, so it cannot pass
        // just because nothing matched; each request is its own failure message, naming the URL at
        // fault.
        boolean seen = false;
        for (String request : TestApp.server().getRequests()) {
            if (request.contains(text)) {
                assertTrue(request, request.startsWith("https://"));
                seen = true;
            }
        }
        assertTrue(seen);
    }

    /** The object as an Intent or a Bundle carries it: written to a parcel and read back. */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T parcelled(T object) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name ahead of the fields, and readParcelable uses
            // that name to find the class's CREATOR.
            parcel.writeParcelable(object, 0);
            // Rewinds to the start; without it, reading would begin after the written data.
            parcel.setDataPosition(0);
            // The object's own class loader lets the parcel resolve the recorded class name.
            return (T) parcel.readParcelable(object.getClass().getClassLoader());
        } finally {
            // Recycled in finally so the parcel goes back to the pool even when reading throws.
            parcel.recycle();
        }
    }

    /**
     * Polls through TestApp.waitFor until a callback has stored something; null counts as no
     * answer, so a callback that may receive null must store a substitute, as
     * requestsWithoutTheGatekeepersKeyGiveNull does with the string "null".
     */
    private static <T> T await(final AtomicReference<T> result) throws InterruptedException {
        TestApp.waitFor("the server's answer", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void countriesAndLanguages() throws Exception {
        final AtomicReference<ArrayList<Country>> countries = new AtomicReference<ArrayList<Country>>();
        ApiHandler.getCountries(mActivity, new GetCountriesCallback() {
            public void success(ArrayList<Country> list) {
                countries.set(list);
            }

            public void fail() {
            }
        });
        // The server lists 20 countries; France is then picked out by id 902.
        assertEquals(20, await(countries).size());
        // Stays null if id 902 is absent, and getIso below then throws, failing the test.
        Country france = null;
        for (Country country : countries.get()) {
            if (country.getId() == 902) {
                france = country;
            }
        }
        assertEquals("FR", france.getIso());
        // 877 is France's language id, the one the copy, details and promotions tests also pass.
        assertEquals(877, france.getLangId());
        assertEquals("FR", parcelled(france).getIso());

        final AtomicReference<ArrayList<Language>> all = new AtomicReference<ArrayList<Language>>();
        ApiHandler.getAllLangs(GB, mActivity, new GetAllLangsCallback() {
            public void success(ArrayList<Language> languages) {
                all.set(languages);
            }

            public void fail() {
            }
        });
        // 31 languages in all, against only two for Canada below.
        assertEquals(31, await(all).size());

        final AtomicReference<ArrayList<Language>> canada = new AtomicReference<ArrayList<Language>>();
        // 897 is Canada's country id; the callback also hands back a country id, which this test
        // ignores.
        ApiHandler.loadSettingsLangTask(Constants.getUrl("CA"), 897, null, mActivity, new LoadSettingsLangTaskCallback() {
            public void success(ArrayList<Language> languages, int countryId) {
                canada.set(languages);
            }

            public void fail() {
            }
        });
        assertEquals(2, await(canada).size());
        assertEquals("en_CA", canada.get().get(0).getIso());
        // Only the first Canadian language, en_CA, is flagged as default, and the flag must
        // survive parcelling.
        assertTrue(canada.get().get(0).isDefaultLanguage());
        assertTrue(parcelled(canada.get().get(0)).isDefaultLanguage());
        assertFalse(canada.get().get(1).isDefaultLanguage());

        final AtomicReference<ArrayList<Language>> onboarding = new AtomicReference<ArrayList<Language>>();
        // The onboarding call returns Germany's (901) languages with 882 first;
        // filtersMenuAndPromotionsForTheRegion passes that same pair to loadFilters.
        ApiHandler.loadOnBoardingLangTask(Constants.getUrl("DE"), 901, null, mActivity, new LoadSettingsLangTaskCallback() {
            public void success(ArrayList<Language> languages, int countryId) {
                onboarding.set(languages);
            }

            public void fail() {
            }
        });
        assertEquals(882, await(onboarding).get(0).getId());
        // Requests with the key in their URL must exist, and each of them must have gone over
        // https.
        assertOverHttps("key=");
    }

    @Test
    public void copyComesInTheLanguageAskedForAndAMissingIdIsBlank() throws Exception {
        final AtomicReference<HashMap<String, String>> copy = new AtomicReference<HashMap<String, String>>();
        ApiHandler.pullCopy(Constants.getUrl("FR"), 902, 877, mActivity, new PullCopyCallback() {
            public void success(HashMap<String, String> copies) {
                copy.set(copies);
            }

            public void fail() {
            }
        });
        // Ids 4448 and 4449 come back in French because language 877 was asked for.
        assertEquals("Favoris", await(copy).get("4448"));
        // The answer has exactly one entry for each id in Copy.COPY_IDS.
        assertEquals(Copy.COPY_IDS.length, copy.get().size());
        // sCopyDeck is a static field, so this swaps in the French map for any code that reads the
        // deck afterwards.
        Copy.sCopyDeck = copy.get();
        assertEquals("Réglages", Copy.getCopyString("4449"));
        // An id absent from the deck gives a single space, not null.
        assertEquals(" ", Copy.getCopyString("123456"));
    }

    @Test
    public void requestsWithoutTheGatekeepersKeyGiveNull() throws Exception {
        // Overrides the key that setUp stored; the next setUp stores it again.
        Constants.setSnakeOil("wrong");
        final AtomicReference<Object> countries = new AtomicReference<Object>();
        ApiHandler.getCountries(mActivity, new GetCountriesCallback() {
            public void success(ArrayList<Country> list) {
                // A null list is stored as the string "null" because await treats null as no
                // answer yet.
                countries.set(list == null ? "null" : list);
            }

            public void fail() {
            }
        });
        assertEquals("null", await(countries));
    }

    @Test
    public void markersAreStationsOrClustersInsideTheBounds() throws Exception {
        // A box of 0.02 degrees each way in London: the answer is single stations, each with a
        // positive id and a latitude inside the box, and the first one carries status OK.
        ArrayList<Station> street = loadMarkers(new LatLngBounds(new LatLng(51.48, -0.20), new LatLng(51.50, -0.18)));
        assertEquals("OK", street.get(0).getStatus());
        for (Station station : street) {
            assertTrue(station.getId() > 0);
            assertTrue(station.getLatitude() >= 51.48 && station.getLatitude() <= 51.50);
        }

        // A wider box holding 16 stations: some come back merged into clusters, which have id 0, a
        // count given as text and bounds that contain their own position.
        ArrayList<Station> city = loadMarkers(new LatLngBounds(new LatLng(51.3, -0.5), new LatLng(51.7, 0.3)));
        int inClusters = 0;
        for (Station station : city) {
            if (station.getId() == 0) {
                inClusters += Integer.parseInt(station.getCount());
                assertTrue(station.getClusterBounds().contains(new LatLng(station.getLatitude(), station.getLongitude())));
            } else {
                inClusters++;
            }
        }
        // Each cluster adds its count and each single station adds one, so the total must reach 16
        // while the list itself is shorter, which proves at least one cluster merged stations.
        assertEquals(16, inClusters);
        assertTrue(city.size() < 16);

        // Open sea: the answer is not an empty list but one Station whose status holds the
        // message.
        ArrayList<Station> ocean = loadMarkers(new LatLngBounds(new LatLng(30, -40), new LatLng(31, -39)));
        assertEquals(1, ocean.size());
        assertEquals("No stations were found in this area", ocean.get(0).getStatus());
    }

    private ArrayList<Station> loadMarkers(LatLngBounds bounds) throws Exception {
        final AtomicReference<ArrayList<Station>> stations = new AtomicReference<ArrayList<Station>>();
        ApiHandler.loadMarkers(GB, bounds, 913, new LoadMarkersCallback() {
            public void success(ArrayList<Station> list) {
                stations.set(list);
            }

            public void fail() {
            }
        });
        return await(stations);
    }

    @Test
    public void nearestStationAndItsDetails() throws Exception {
        final AtomicReference<Station> nearest = new AtomicReference<Station>();
        // Searches from central Paris in France (902) and expects the nearest station to be in
        // Paris.
        ApiHandler.getNearestStation(Constants.getUrl("FR"), new LatLng(48.85, 2.35), 902, mActivity,
                new GetNearestStationCallback() {
                    public void success(Station station) {
                        nearest.set(station);
                    }

                    public void fail() {
                    }
                });
        assertEquals("Paris", await(nearest).getCity());

        final AtomicReference<StationFeature> details = new AtomicReference<StationFeature>();
        // Chains the two calls: the details request takes language 877, country 902 and the id of
        // the station found above.
        ApiHandler.loadStationsDetails(Constants.getUrl("FR"), 877, 902, nearest.get().getId(), mActivity,
                new LoadStationsDetailsCallback() {
                    public void success(StationFeature features) {
                        details.set(features);
                    }

                    public void fail() {
                    }
                });
        // The brand from the station search and the brand from its details must agree.
        assertEquals(nearest.get().getBrand(), await(details).getBrand());
        assertFalse(details.get().getFeatures().isEmpty());
        assertNotNull(details.get().getFeatures().get(0).getName());
        assertFalse(details.get().getHours().isEmpty());
        // Features and opening hours must both survive parcelling.
        StationFeature copy = parcelled(details.get());
        assertEquals(details.get().getFeatures().get(0).getName(), copy.getFeatures().get(0).getName());
        assertEquals(details.get().getHours(), copy.getHours());
        // The feature list of a parcelled copy must accept additions; if it does not, this line
        // throws and the test fails.
        copy.addFeature(copy.getFeatures().get(0));
    }

    @Test
    public void geocodingFindsAPlaceOrNone() throws Exception {
        // A text search gives status OK, a formatted address and a centre lying inside the
        // returned bounds; the centre must survive parcelling.
        Bounds paris = geocode("Paris");
        assertEquals("OK", paris.getStatus());
        assertEquals("Paris, France", paris.getAddress());
        assertTrue(paris.getLatLngBounds().contains(paris.getCenter()));
        assertEquals(paris.getCenter(), parcelled(paris).getCenter());

        // A latitude,longitude string is answered with an address that contains London.
        Bounds point = geocode("51.5,-0.13");
        assertEquals("OK", point.getStatus());
        assertTrue(point.getAddress().contains("London"));

        // An unknown place still arrives through success, with status ZERO_RESULTS, not through
        // fail.
        assertEquals("ZERO_RESULTS", geocode("Atlantis").getStatus());
        // Geocode requests went over https even though GEOCODE starts with http.
        assertOverHttps("maps.googleapis.com/maps/api/geocode");
    }

    private Bounds geocode(String address) throws Exception {
        final AtomicReference<Bounds> bounds = new AtomicReference<Bounds>();
        ApiHandler.getAddress(GEOCODE, address, mActivity, new GetAddressCallback() {
            public void success(Bounds result) {
                bounds.set(result);
            }

            public void fail() {
            }
        });
        return await(bounds);
    }

    @Test
    public void directionsFollowARouteFromOriginToStation() throws Exception {
        // Only the station's position is set; the callback hands the station back alongside the
        // route.
        Station station = new Station();
        station.setLatitude(51.52);
        station.setLongitude(-0.10);
        GoogleDirections route = directions(new LatLng(51.50, -0.14), "51.52,-0.1", station);
        assertEquals("OK", route.getStatus());
        // Origin 51.50,-0.14 to 51.52,-0.10 gives three steps: the first runs from latitude 51.50
        // to 51.51, each step starts where the previous one ended, and the last ends at the
        // station's longitude, -0.10, all within 1e-5 degrees.
        assertEquals(3, route.getSteps().size());
        GoogleSteps first = route.getSteps().get(0);
        assertEquals(51.50, first.getStartLocation().latitude, 1e-5);
        assertEquals(51.51, first.getEndLocation().latitude, 1e-5);
        assertEquals(first.getEndLocation(), route.getSteps().get(1).getStartLocation());
        assertEquals(-0.10, route.getSteps().get(2).getEndLocation().longitude, 1e-5);
        // The first step's polyline holds five points, its instruction text mentions north, and
        // its distance ends in mi because imperial units were asked for.
        assertEquals(5, first.getPolyline().size());
        assertTrue(first.getHtml().contains("north"));
        assertTrue(first.getDistance().endsWith("mi"));
        // Parcelling keeps both the step polylines and the route overview.
        GoogleDirections copy = parcelled(route);
        assertEquals(first.getPolyline(), copy.getSteps().get(0).getPolyline());
        assertEquals(route.getOverview(), copy.getOverview());

        // London to 40.7,-74.0 is expected to come back through success with status ZERO_RESULTS,
        // not through fail.
        assertEquals("ZERO_RESULTS", directions(new LatLng(51.5, -0.1), "40.7,-74.0", station).getStatus());
    }

    private GoogleDirections directions(LatLng origin, String destination, Station station) throws Exception {
        final AtomicReference<GoogleDirections> route = new AtomicReference<GoogleDirections>();
        ApiHandler.getDirections(DIRECTIONS, "en", "imperial", origin, destination, station, mActivity,
                new GetDirectionsCallback() {
                    public void success(Station s, GoogleDirections result) {
                        route.set(result);
                    }

                    public void fail() {
                    }
                });
        return await(route);
    }

    @Test
    public void distancesFromTheOriginInTheUnitAsked() throws Exception {
        // The distance texts below end in these labels, so ids 9469 and 9470 are put into the deck
        // first.
        Copy.sCopyDeck.put("9469", "km");
        Copy.sCopyDeck.put("9470", "mi");
        // The station lies 0.1 degree of latitude north of the origin, about 11.1 km or 6.9 mi;
        // getDist keeps the decimal, while getDistance rounds to whole units, 11.1 to "11 km" and
        // 6.9 to "7 mi".
        Station kilometres = distance("km");
        assertEquals(11.1, kilometres.getDist(), 0.1);
        assertEquals("11 km", kilometres.getDistance());
        Station miles = distance("imperial");
        assertEquals(6.9, miles.getDist(), 0.1);
        assertEquals("7 mi", miles.getDistance());
    }

    private Station distance(String units) throws Exception {
        Station station = new Station();
        station.setId(1);
        station.setLatitude(51.6);
        station.setLongitude(-0.1);
        ArrayList<Station> stations = new ArrayList<Station>();
        stations.add(station);
        final AtomicReference<ArrayList<Station>> result = new AtomicReference<ArrayList<Station>>();
        // One station goes in, and the first station of the list handed to success is returned
        // with its distance filled in.
        ApiHandler.getDistance("http://maps.googleapis.com/maps/api/distancematrix/json?", units, new LatLng(51.5, -0.1),
                stations, mActivity, new GetDistanceCallback() {
                    public void success(ArrayList<Station> list) {
                        result.set(list);
                    }

                    public void fail() {
                    }
                });
        return await(result).get(0);
    }

    @Test
    public void filtersMenuAndPromotionsForTheRegion() throws Exception {
        final AtomicReference<ArrayList<FiltersListItem>> filters = new AtomicReference<ArrayList<FiltersListItem>>();
        ApiHandler.loadFilters(Constants.getUrl("DE"), 901, 882, "Germany", mActivity, new LoadFiltersCallback() {
            public void success(ArrayList<FiltersListItem> list) {
                filters.set(list);
            }

            public void fail() {
            }
        });
        // Germany's filters in language 882: five come back, the first one's text is German and
        // its selected-state image is loaded.
        assertEquals(5, await(filters).size());
        assertEquals("Waschanlage", filters.get().get(0).getFilterCopy());
        assertNotNull(filters.get().get(0).getImageSelected());

        final AtomicReference<ArrayList<DrawerListItem>> menu = new AtomicReference<ArrayList<DrawerListItem>>();
        ApiHandler.getMenuImageByRegion(GB, 867, mActivity, new GetMenuImageByRegionCallback() {
            public void success(ArrayList<DrawerListItem> items) {
                menu.set(items);
            }

            public void fail() {
            }
        });
        // The menu for region 867 has three items; the second links to /promotions with cpid 887,
        // and the first has a title and an image.
        assertEquals(3, await(menu).size());
        assertEquals("/promotions", menu.get().get(1).getUrl());
        assertEquals("887", menu.get().get(1).getCpid());
        assertEquals("Car Care", menu.get().get(0).getTitle());
        assertNotNull(menu.get().get(0).getImage());

        final AtomicReference<ArrayList<Promotion>> promos = new AtomicReference<ArrayList<Promotion>>();
        ApiHandler.loadPromos(Constants.getUrl("FR"), 877, mActivity, new LoadPromosCallback() {
            public void success(ArrayList<Promotion> list) {
                promos.set(list);
            }

            public void fail() {
            }
        });
        // France's promotions in language 877: two of them, the first with an image, marked as the
        // active page and keeping its id through parcelling.
        assertEquals(2, await(promos).size());
        assertNotNull(promos.get().get(0).getImg());
        assertTrue(promos.get().get(0).isActivePage());
        assertEquals(promos.get().get(0).getPromoId(), parcelled(promos.get().get(0)).getPromoId());
    }

    @Test
    public void pushRegistrationNeedsAKnownLanguage() throws Exception {
        // Language 867 is known, so registration succeeds and the server stores a value beginning
        // with "867,"; language 1 is not, so fail is called and nothing is stored for device-2.
        assertEquals("success", register("device-1", 867));
        assertEquals("867,", TestApp.server().getRegistrations().get("device-1").substring(0, 4));
        assertEquals("fail", register("device-2", 1));
        assertNull(TestApp.server().getRegistrations().get("device-2"));
        // getAction gives the offer URL for id 1 and null for the unknown id 99.
        assertEquals("http://www.fuelfinder.example/offers/summer", ApiBuilder.getInstance().getAction("1", "pkg"));
        assertNull(ApiBuilder.getInstance().getAction("99", "pkg"));
        // At least one request reached the push host, and all of them used https.
        assertOverHttps("cms.pushhost.example");
    }

    private String register(String device, int languageId) throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        // RegisterCallback's methods take no arguments, so the strings record which one fired;
        // fail stores a value here because failure is an expected outcome of this call.
        ApiHandler.register(GB, device, languageId, "android", new RegisterCallback() {
            public void success() {
                result.set("success");
            }

            public void fail() {
                result.set("fail");
            }
        });
        return await(result);
    }
}

package com.ralranex.fuelfinder_lib.constants;

import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;

/**
 * The copy deck: the app's texts in the chosen language, by copy id, as the server sends them
 * (they may hold HTML).
 */
public class Copy {

	/** Every copy id the app reads; all of them are pulled together. */
	public static final String[] COPY_IDS = {
			"887", "904", "906", "914", "915", "2186", "2295", "2296", "2297", "2300", "2301",
			"2302", "2303", "2577", "2578", "3057", "4446", "4447", "4448", "4449", "4450",
			"4451", "4453", "4454", "4456", "4457", "4458", "4460", "4461", "4463", "4464",
			"4465", "4466", "4467", "4468", "4469", "4470", "4471", "4474", "4475", "4476",
			"4477", "4478", "4481", "4482", "4484", "4487", "4647", "4660", "4661", "8426",
			"8451", "8452", "8453", "8454", "8455", "8456", "8457", "8458", "8466", "8470",
			"9198", "9469", "9470", "9903", "9906", "9959", "9976"};

	/** The value for an id the deck lacks. */
	private static final String MISSING = " ";

	public static HashMap<String, String> sCopyDeck = new HashMap<String, String>();

	public static String getCopyString(String id) {
		String copy = sCopyDeck != null ? sCopyDeck.get(id) : null;
		return copy != null ? copy : MISSING;
	}

	@SuppressWarnings("deprecation")
	public static Spanned getCopy(String id) {
		return Html.fromHtml(getCopyString(id));
	}
}

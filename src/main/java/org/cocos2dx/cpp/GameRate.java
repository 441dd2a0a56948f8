/*
 * Static bridge for the game side. Checking whether to show the rate dialog and handling a rate
 * click both go to one shared rate item. The dialog's title and button text come from a locale
 * table. Each lookup tries language plus country first, then language alone, then English.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.bratelio.android.core.BrateLioClass;

import java.util.HashMap;
import java.util.Map;

public class GameRate {
    /**
     * Keys are a lowercased language code, or that code joined directly with a lowercased country
     * code, matching the keys built in getTitle and getBtnText.
     */
    private static Map<String, DialogLanguage> mapLanDesc = new HashMap<String, DialogLanguage>() {{
        put("en", new DialogLanguage("Rate Us", "OK"));
        put("zhcn", new DialogLanguage("给我们评分", "好的"));
        put("zh", new DialogLanguage("給我們評分", "好的"));
        put("ru", new DialogLanguage("оцените нас", "ок"));
        put("uk", new DialogLanguage("оцените нас", "ок"));
        put("tr", new DialogLanguage("Oyla", "Şimdi oyla"));
        put("fr", new DialogLanguage("Évaluer cette application", "évaluer"));
        put("ja", new DialogLanguage("評価してください", "評価する"));
        put("es", new DialogLanguage("Evalúanos", "Evaluar"));
        put("de", new DialogLanguage("Stimmen Sie für uns ab", "Jetzt"));
        put("ko", new DialogLanguage("우리에게 별점", "그래"));
        put("th", new DialogLanguage("โปรดช่วยประเมินผลให้เราด้วย", "ตกลง"));
        put("pt", new DialogLanguage("Dê-nos escores", "Ok"));
    }};

    /**
     * Created once when the class loads and shared by all calls. RateItem is an inner class, so it
     * needs an outer BrateLioClass instance.
     */
    private static BrateLioClass.RateItem rateItem = (new BrateLioClass()).new RateItem();

    public static boolean isShow(Context context) {
        return rateItem.isTimeToShow(context);
    }

    public static void click(Context context, String star) {
        rateItem.clickRateButton(context, star);
    }

    public static String getTitle(Context context) {

        // For zh-TW the first key is "zhtw", which is missing, so the lookup falls back to "zh".
        // For de-AT it becomes "de". A language with no entry, such as "it", ends at "en".
        String lan = getLanguage(context).toLowerCase()+getCounty(context).toLowerCase();
        if (!mapLanDesc.containsKey(lan)) {
            lan = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(lan)) {
            lan="en";
        }
        return mapLanDesc.get(lan).title;
    }

    public static String getBtnText(Context context) {

        // Same fallback chain as getTitle, but returns the button text instead.
        String lan = getLanguage(context).toLowerCase()+getCounty(context).toLowerCase();
        if (!mapLanDesc.containsKey(lan)) {
            lan = getLanguage(context).toLowerCase();
        }

        if (!mapLanDesc.containsKey(lan)) {
            lan="en";
        }
        return mapLanDesc.get(lan).btn;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * The country code can be empty; then the combined key is just the bare language, e.g. "en".
     */
    public static String getCounty(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }
}

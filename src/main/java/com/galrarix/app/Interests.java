/*
 * Infers interest categories for ads on the device, from the titles and channel names in watch
 * history. Each KW row pairs a category tag with its keywords. tagsOf finds which categories one
 * lowercased text hits. fromHistory counts those hits over up to 60 history entries and keeps the
 * frequent ones. profile is the entry point: it honours the ads_personal preference and caches the
 * result for five minutes in static fields shared by all callers.
 */
package com.galrarix.app;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** ملف الاهتمامات للإعلانات: يُستنتج داخل الجهاز من آخر المشاهدات (عربي/إنجليزي). */
public final class Interests {
    private Interests() {}

    // مصطلحات لكل فئة (جذر العربية كافٍ لمطابقة contains على نص العنوان)
    static final String[][] KW = {
      {"tech","تقنية","تكنولوجيا","موبايل","هاتف","آيفون","ايفون","سامسونج","اندرويد","أندرويد","لابتوب","كمبيوتر","برمجة","ذكاء اصطناعي","tech","iphone","android","samsung","laptop","review","programming","coding","python","javascript","ai ","gadget","unboxing","pc build","linux","chatgpt"},
      {"gaming","جيمنج","العاب","ألعاب","بلايستيشن","ببجي","فورتنايت","ماين كرافت","فيفا","gaming","gameplay","playstation","xbox","minecraft","fortnite","pubg","walkthrough","roblox","valorant","gta","call of duty","fifa","esports"},
      {"sports","كورة","كرة القدم","مباراة","الأهلي","الاهلي","الزمالك","ريال مدريد","برشلونة","ليفربول","دوري","أهداف","اهداف","مصارعة","football","soccer","match","goals","highlights","premier league","champions league","nba","ufc","wwe","salah","messi","ronaldo"},
      {"music","اغنية","أغنية","اغاني","أغاني","كليب","حفلة","ريمكس","music","song","official video","lyrics","remix","album","concert","playlist","mix","beat"},
      {"news","أخبار","اخبار","عاجل","سياسة","الحرب","انتخابات","news","breaking","politics","election","war ","report"},
      {"business","اقتصاد","استثمار","بورصة","تداول","اسهم","أسهم","عملات رقمية","بيتكوين","ريادة","مشروع","تسويق","business","invest","stock","crypto","bitcoin","trading","startup","marketing","finance","money","forex"},
      {"cooking","طبخ","وصفة","اكل","أكل","مطبخ","حلويات","شيف","cooking","recipe","kitchen","chef","baking","food","street food"},
      {"religion","قرآن","قران","تلاوة","خطبة","محاضرة دينية","حديث","دعاء","الشيخ","سورة","quran","islam","sheikh","tilawa","khutbah","sermon"},
      {"education","شرح","دورة","كورس","تعلم","محاضرة","درس","جامعة","ثانوية","tutorial","course","lesson","learn","lecture","how to","explained","education","university","math"},
      {"kids","كرتون","أطفال","اطفال","للأطفال","قصص أطفال","cartoon","kids","children","nursery","peppa","cocomelon","toys"},
      {"comedy","كوميدي","مضحك","نكت","تحشيش","ستاند اب","مقلب","comedy","funny","prank","stand up","meme","fails","sketch"},
      {"movies","فيلم","مسلسل","حلقة","اعلان فيلم","مراجعة فيلم","movie","film","trailer","episode","series","netflix","anime","season"},
      {"cars","سيارات","سيارة","تجربة سيارة","موتور","car review","cars","automotive","bmw","mercedes","toyota","tesla","drift","supercar"},
      {"health","صحة","رياضة","تمارين","دايت","جيم","لياقة","علاج","طبيب","health","fitness","workout","gym","diet","doctor","yoga","nutrition"},
      {"travel","سفر","رحلة","سياحة","فلوج","travel","trip","vlog","tour","hotel","flight","visit"}
    };

    /** يطبّع نصاً */
    static String norm(String s) {
        // Locale.ROOT keeps lowercasing independent of the device language; Arabic text has no
        // case and passes through unchanged.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** فئات عنوان واحد */
    static Set<String> tagsOf(String title) {
        // The space padding lets keywords with a leading or trailing space, such as "ai " or "war
        // ", also match at the very start or end of the text.
        String t = " " + norm(title) + " ";
        Set<String> out = new LinkedHashSet<>();
        // Element 0 of each row is the tag and is not used as a keyword. Matching is plain
        // substring, and the break adds a category at most once per text, however many of its
        // keywords appear.
        for (String[] row : KW)
            for (int i = 1; i < row.length; i++)
                if (t.contains(row[i])) { out.add(row[0]); break; }
        return out;
    }

    /** يستنتج الاهتمام من مصفوفة سجلّ [{title,channel}] */
    static Set<String> fromHistory(JSONArray hist) {
        Map<String,Integer> cnt = new HashMap<>();
        // Only the first 60 entries are read; a null array gives n = 0 and an empty result.
        int n = Math.min(hist == null ? 0 : hist.length(), 60);
        for (int i = 0; i < n; i++) {
            JSONObject h = hist.optJSONObject(i);
            if (h == null) continue;
            // Title and channel are joined, so one entry counts a category once even when both
            // mention it.
            for (String tag : tagsOf(h.optString("title") + " " + h.optString("channel")))
                cnt.put(tag, cnt.getOrDefault(tag, 0) + 1);
        }
        // عتبة خفيفة: ظهرت 2+ (أو 1 لو السجل صغير) و ≥8% من آخر 60
        int minAbs = n >= 6 ? 2 : 1;
        Set<String> out = new LinkedHashSet<>();
        // A category is kept when its count reaches minAbs and is at least 8% of n. With n = 60,
        // minAbs is 2 and count*100 >= 480 needs 5 hits. With n = 10, the 8% rule needs only 1, so
        // minAbs 2 decides. With n = 4, one hit is enough. Entries skipped as non-objects still
        // count in n.
        for (Map.Entry<String,Integer> e : cnt.entrySet())
            if (e.getValue() >= minAbs && e.getValue() * 100 >= n * 8) out.add(e.getKey());
        return out;
    }

    /**
     * The last computed profile and the time it was computed. volatile makes writes visible across
     * threads, but two callers may still both recompute.
     */
    private static volatile long cacheAt; private static volatile Set<String> cache;
    /** ملفّ الاهتمامات الحالي (مخزّن 5د)، أو فارغ لو مُعطَّل */
    static Set<String> profile(Context c) {
        // Any failure, whether reading preferences or history, yields an empty set instead of an
        // exception.
        try {
            // The preference is checked before the cache, so a cached profile is never returned
            // while personalisation is off.
            if (!S.p(c).getBoolean("ads_personal", true)) return Collections.emptySet();
            long now = System.currentTimeMillis();
            // 5 * 60_000 ms is five minutes; within that window the stored set is returned as is.
            if (cache != null && now - cacheAt < 5 * 60_000L) return cache;
            Set<String> s = fromHistory(Store.history(c));
            cache = s; cacheAt = now; return s;
        } catch (Throwable e) { return Collections.emptySet(); }
    }
}

/*
 * Lists call recordings for one phone number by scanning a fixed folder for file names that encode
 * call direction, timestamp and number. load fills a static list sorted newest first, getList
 * turns it into display rows, and getPath maps a row position back to a file path. Positions line
 * up only because both read the same list, so load must run first, and indexes stay valid only
 * until the next load.
 */
package ru.midelix;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.midelix.classes.Record;

public class Records {

    private static List<Record> records = new ArrayList<>();

    public static String load(String phone) {

        records.clear();

        File dir = new File("/storage/emulated/0/ACRCalls/");
        Log.e("Files", "" + dir.exists());
        Log.e("Files", "" + dir.isDirectory());
        // listFiles returns null when the folder is missing or cannot be read.
        File[] files = dir.listFiles();

        // On success an empty string is returned, even if no file name matched.
        if (files == null || files.length == 0) {
            return "Записи не найдены";
        }
        for (File file : files) {
            // A Record is made for each file but kept only if its name matches.
            Record r = new Record();
            // Group 1 is the direction digit, "1" meaning outgoing. The next six groups are year,
            // month, day, hour, minute and second. phone is matched literally. find() lets the
            // match start anywhere in the name.
            Pattern pattern = Pattern.compile("(\\d)d(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})p.*" + Pattern.quote(phone) + ".[mp3g]");
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.find()) {
                if (matcher.group(1).equals("1")) {
                    r.setOut(true);
                }
                // Rebuilds the timestamp as "year-month-day hour:minute:second" from the matched
                // digits.
                StringBuilder d = new StringBuilder();
                d.append(matcher.group(2)); d.append("-");
                d.append(matcher.group(3)); d.append("-");
                d.append(matcher.group(4)); d.append(" ");
                d.append(matcher.group(5)); d.append(":");
                d.append(matcher.group(6)); d.append(":");
                d.append(matcher.group(7));

                // The parsed time is used only for sorting, and the text form is used for display.
                r.setDate_l(Func.getLongFromStr(d.toString()));
                r.setDate(d.toString());
                r.setPath("/storage/emulated/0/ACRCalls/" + file.getName());
                // The size is in bytes. getList divides it by 1024 as an integer, so files under 1
                // KB show as 0 kb.
                r.setSize(file.length());
                records.add(r);
            }
        }

        Collections.sort(records, new date_desc());

        return "";
    }

    public static List<Map<String, String>> getList() {
        List<Map<String, String>> data = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            Map<String, String> m = new HashMap<>();
            // The label gives direction, time and size, in the same order as records, so a row's
            // position is also the index for getPath.
            m.put("main", "("+(records.get(i).isOut() ? "Исх" : "Вх")+") " + records.get(i).getDate()+ " ("+records.get(i).getSize()/1024+" kb)");
            data.add(m);
        }
        return data;
    }

    public static String getPath(int id) {
        // id is a position in the sorted list, not a file id.
        return records.get(id).getPath();
    }

    static class date_desc implements Comparator<Record> {

        @Override
        public int compare(Record o1, Record o2) {
            // Times are compared to the second with the later one first, so calls within the same
            // second compare as equal.
            return (int) ((o2.getDate_l()/1000) - (o1.getDate_l()/1000));
        }
    }

}

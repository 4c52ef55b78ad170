/*
 * Holds one smart playlist in memory and moves it to and from its XML file. load replaces the
 * rules and reads the smartlist attributes and rule elements; save writes them back in the same
 * layout. The values are only read elsewhere, through the getters, and
 * ContextMusicSource.getSmartListTracks turns them into SQL. getFolder gives the folder under the
 * app's private files where the files live.
 */
package prirelor.gmmp.data.smart;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import prirelor.gmmp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A smart playlist: rules matched against the library, with an order and a limit. Each list is
 * an XML file (extension .spl) in the folder getFolder gives:
 * &lt;smartlist name order ascending limit matchall&gt; with one
 * &lt;rule field operator timemetric&gt;value&lt;/rule&gt; per rule.
 */
public class SmartList {
    public static final String EXTENSION = ".spl";

    /**
     * A new list has an empty name, the first order, ascending sorting, no limit and match-all
     * rules.
     */
    private String name = "";
    /**
     * Position in the smart_rule_order array; ContextMusicSource sorts randomly when this is past
     * its column list.
     */
    private int order;
    private boolean ascending = true;
    /**
     * 0 means no limit; getSmartListTracks then adds no LIMIT clause.
     */
    private int limit;
    private boolean matchAll = true;
    /**
     * load replaces this with a fresh list. The full constructor stores the caller's list itself,
     * so later changes to that list show here.
     */
    private ArrayList<SmartRule> rules = new ArrayList<>();

    public SmartList() {
    }

    public SmartList(String name, int order, boolean ascending, int limit, boolean matchAll, ArrayList<SmartRule> rules) {
        this.name = name;
        this.order = order;
        this.ascending = ascending;
        this.limit = limit;
        this.matchAll = matchAll;
        this.rules = rules;
    }

    /** The folder that holds the smart list files. */
    public static File getFolder(Context context) {
        // Only builds the path; save is what creates the folder.
        return new File(context.getFilesDir(), "smartlists");
    }

    /**
     * Reads the list from file. A file that can't be read is logged and leaves the rules read so
     * far.
     */
    public void load(File file) {
        // The rules are cleared first, but name, order and the flags keep their old values unless
        // the file has a smartlist element.
        rules = new ArrayList<>();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags are acted on; text and end tags are passed over, and nextText below
            // reads a rule's text itself.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("smartlist".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                    // A missing or non-numeric order or limit throws NumberFormatException, which
                    // the catch below logs, ending the read; a missing boolean attribute reads as
                    // false.
                    order = Integer.parseInt(parser.getAttributeValue(null, "order"));
                    ascending = Boolean.parseBoolean(parser.getAttributeValue(null, "ascending"));
                    limit = Integer.parseInt(parser.getAttributeValue(null, "limit"));
                    matchAll = Boolean.parseBoolean(parser.getAttributeValue(null, "matchall"));
                } else if ("rule".equals(parser.getName())) {
                    int field = Integer.parseInt(parser.getAttributeValue(null, "field"));
                    int operator = Integer.parseInt(parser.getAttributeValue(null, "operator"));
                    int timeMetric = Integer.parseInt(parser.getAttributeValue(null, "timemetric"));
                    // nextText returns the element's text and leaves the parser on the rule's end
                    // tag, so the loop's next() moves past it.
                    rules.add(new SmartRule(field, operator, parser.nextText(), timeMetric));
                }
            }
        } catch (Exception e) {
            Logger.logException("SmartList", e);
        } finally {
            close(in);
        }
    }

    /**
     * Writes the list to file, making its folder when needed. Returns false when it can't.
     */
    public boolean save(File file) {
        OutputStream out = null;
        try {
            // The result of mkdirs isn't checked; if the folder still doesn't exist,
            // FileOutputStream throws and save returns false.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // The element and attribute names written here must stay the ones load looks for.
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "smartlist");
            serializer.attribute(null, "name", name);
            serializer.attribute(null, "order", String.valueOf(order));
            serializer.attribute(null, "ascending", String.valueOf(ascending));
            serializer.attribute(null, "limit", String.valueOf(limit));
            serializer.attribute(null, "matchall", String.valueOf(matchAll));
            for (SmartRule rule : rules) {
                serializer.startTag(null, "rule");
                serializer.attribute(null, "field", String.valueOf(rule.getField()));
                serializer.attribute(null, "operator", String.valueOf(rule.getOperator()));
                serializer.attribute(null, "timemetric", String.valueOf(rule.getTimeMetric()));
                serializer.text(rule.getValue());
                serializer.endTag(null, "rule");
            }
            serializer.endTag(null, "smartlist");
            // endDocument flushes the serializer into the stream, which has to happen before close
            // runs in finally.
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            Logger.logException("SmartList", e);
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            // A null stream, as when opening failed, is skipped. A close failure is only logged,
            // so it never changes what load or save returned.
            if (c != null) c.close();
        } catch (Exception e) {
            Logger.logException("SmartList", e);
        }
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public ArrayList<SmartRule> getRules() {
        // Returns the list itself, not a copy.
        return rules;
    }
}

/*
 * Saves per-track play statistics from the music source to gmmp/stats.xml on external storage and
 * loads them back into the media library. backupStats walks the stats cursor and builds the whole
 * XML in memory: a Files root holding a Version element and one File element per row. It then
 * writes that text to the file. restoreStats parses the file with DOM and passes each File's
 * values to MediaLibraryIngest.updatePlaybackStats, all inside one transaction. Both methods log
 * failures instead of throwing them.
 */
package prirelor.gmmp.data.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Xml;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class StatsBackup
{
    static public void backupStats(Context context)
    {
        File sdcardPath = Environment.getExternalStorageDirectory();
        File statFile = new File(sdcardPath.getPath() + "/gmmp/stats.xml");

        // When no source is set yet, a ContextMusicSource on the application context is installed
        // on the DataManager singleton, so later callers share it.
        if(DataManager.getInstance().getMusicSource() == null) DataManager.getInstance().setMusicSource(new ContextMusicSource(context.getApplicationContext()));
        MusicSource ms = DataManager.getInstance().getMusicSource();

        if(ms == null) {
            Logger.error("TrackStatMgr", "Backup failed.  Music source is null");
            return;
        }

        Cursor statData = ms.getStatsCursor();
        // A null cursor means no backup is written and nothing is logged.
        if (statData != null)
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            OutputStreamWriter out = null;

            try {
                serializer.setOutput(writer);
                String NS = "";
                serializer.startDocument("UTF-8", true);
                serializer.startTag(NS, "Files");
                XmlUtil.writeTag(serializer, NS, "Version", String.valueOf(2));

                int idxuri = statData.getColumnIndex("track_uri");
                int idxrating = statData.getColumnIndex("song_rating");
                int idxplaycount = statData.getColumnIndex("playcount");
                int idxlastplayed = statData.getColumnIndex("track_last_played");

                while (statData.moveToNext())
                {
                    float position = 0;

                    // A null rating is written as 0.0; otherwise song_rating is halved, so 7
                    // becomes 3.5.
                    if (!statData.isNull(idxrating))
                        position = statData.getFloat(idxrating) / 2;

                    int playcount = statData.getInt(idxplaycount);
                    String uri = statData.getString(idxuri);
                    long lastplayed = statData.getLong(idxlastplayed);

                    serializer.startTag(NS, "File");
                    XmlUtil.writeTag(serializer, NS, "Uri", uri);
                    XmlUtil.writeTag(serializer, NS, "Rating", String.valueOf(position));
                    XmlUtil.writeTag(serializer, NS, "Playcount", String.valueOf(playcount));
                    XmlUtil.writeTag(serializer, NS, "LastPlayed", String.valueOf(lastplayed));
                    serializer.endTag(NS, "File");
                }

                // endDocument closes the Files root and any tags still open, so the StringWriter
                // holds complete XML.
                serializer.endDocument();

                File parent = new File(statFile.getParent());
                if (!parent.exists())
                {
                    // Create parent and any missing parents
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }

                // The file is opened, and truncated because append is false, only after the whole
                // document is built. An error while reading the cursor therefore leaves an
                // existing stats.xml unchanged.
                out = new OutputStreamWriter(new FileOutputStream(statFile, false), "UTF-8");
                out.write(writer.toString());
            } catch (Throwable t) {
                Logger.logException("TrackStatMgr", t);
            } finally {
                statData.close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Logger.error("TrackStatMgr", "IOException: Cannot backup stats");
                    }
                }
            }
        }
    }

    static public void restoreStats(Context context)
    {
        File sdcardPath = Environment.getExternalStorageDirectory();
        File statFile = new File(sdcardPath.getPath() + "/gmmp/stats.xml");
        if (statFile.exists())
        {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // The stats file has no DTD; refuse doctypes so no external entities are resolved
            try {
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            MediaLibraryIngest dbImport = new MediaLibraryIngest(context);

            try {
                // setTransactionSuccessful is reached only when every File element has been
                // processed. endTransaction and close in the finally block run either way.
                dbImport.beginTransaction();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document document = docBuilder.parse(statFile);
                // normalize merges adjacent text nodes, so getFirstChild returns the whole value
                // of each element.
                document.getDocumentElement().normalize();
                NodeList filelist = document.getElementsByTagName("File");

                for (int i = 0; i < filelist.getLength(); i++)
                {
                    Node file = filelist.item(i);
                    NodeList items = file.getChildNodes();
                    String uri = null;
                    float rating = 0;
                    long lastplayed = 0;

                    int playcount = 0;
                    // Children include the whitespace text between elements. Names are matched
                    // exactly and everything else is ignored, so elements may come in any order
                    // and missing ones keep 0.
                    for (int x = 0; x < items.getLength(); x++)
                    {
                        Node n = items.item(x);
                        if (n.getNodeName().equals("Uri")) {
                            // An empty element has no first child, so this read throws. The catch
                            // then ends the whole restore without marking success, and a number
                            // that fails to parse does the same.
                            uri = n.getFirstChild().getNodeValue();
                        } else if (n.getNodeName().equals("Rating"))
                            rating = Float.parseFloat(n.getFirstChild().getNodeValue());
                        else if (n.getNodeName().equals("Playcount"))
                            playcount = Integer.parseInt(n.getFirstChild().getNodeValue());
                        else if (n.getNodeName().equals("LastPlayed"))
                            lastplayed = Long.parseLong(n.getFirstChild().getNodeValue());
                    }

                    // A File without a Uri is skipped. Rating is passed on exactly as read from
                    // the file.
                    if (uri != null)
                        dbImport.updatePlaybackStats(uri, rating, playcount, lastplayed);
                }

                dbImport.setTransactionSuccessful();
            } catch (Throwable t) {
                Logger.logException("TrackStatMgr", t);
            } finally {
                dbImport.endTransaction();
                dbImport.close();
            }
        }
        else
        {
            Logger.error("TrackStatMgr", "Stat file not found");
        }
    }
}

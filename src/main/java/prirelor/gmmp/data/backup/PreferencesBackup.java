/*
 * Copies the app's default shared preferences to a file on external storage and back.
 * backupPreferences writes the whole map from getAll() into gmmp/prefs.bak with Java object
 * serialization. restorePreferences reads that map back through a stream that resolves only the
 * classes in BACKUP_CLASSES, then writes each entry into the same preferences according to its
 * type. Both return true only when the whole operation finished, log exceptions instead of
 * throwing them, and do nothing when external storage is not mounted.
 */
package prirelor.gmmp.data.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import prirelor.gmmp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesBackup
{
    /** The classes a backup holds: the settings map and the values that settings take. */
    static final Set<String> BACKUP_CLASSES = new HashSet<>(Arrays.asList(HashMap.class.getName(),
            HashSet.class.getName(), Boolean.class.getName(), Float.class.getName(), Integer.class.getName(),
            Long.class.getName(), Number.class.getName()));

    /**
     * Initiates a backup of preferences to external storage
     */
    static public boolean backupPreferences(Context context)
    {
        boolean result = false;

        ObjectOutputStream oos = null;

        try {
            // When storage isn't mounted, nothing is written and false is returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // This File is the backup file itself, so mkdirs is called on its parent to make
                // sure the gmmp folder exists before the stream opens the file.
                File backupDir = new File(new File(Environment.getExternalStorageDirectory(), "/gmmp/"), "prefs.bak");
                backupDir.getParentFile().mkdirs();
                oos = new ObjectOutputStream(new FileOutputStream(backupDir));

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // getAll() holds every key with its boxed value, so one writeObject call stores
                // all settings as a single map object.
                oos.writeObject(sharedPreferences.getAll());

                result = true;
            }
        } catch (Exception e) {
            Logger.logException("LocalBackup", e);
        } finally {
            // oos is still null when storage was unmounted or the file could not be opened, and
            // then there is nothing to close.
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (Exception ex) {
                    Logger.logException("LocalBackup", ex);
                }
            }
        }

        return result;
    }

    /**
     * Initiates a restoration of preferences from external storage
     */
    @SuppressWarnings("unchecked")
    static public boolean restorePreferences(Context context)
    {
        boolean result = false;
        ObjectInputStream input = null;

        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File backupFile = new File(new File(Environment.getExternalStorageDirectory(), "/gmmp/"), "prefs.bak");

                // A missing backup file is not logged; the method just returns false.
                if (backupFile.exists())
                {
                    // Any other class in the file is refused before it is made
                    input = new ObjectInputStream(new FileInputStream(backupFile)) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Names are compared exactly, so any type not in the set, a subclass
                            // included, throws InvalidClassException. The outer catch logs it and
                            // the method returns false.
                            if (!BACKUP_CLASSES.contains(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "not a setting");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // clear() only records the change in the editor; nothing is stored until
                    // apply(). If readObject or the cast below fails, the old settings stay as
                    // they were.
                    prefEdit.clear();

                    // The cast is unchecked. A stream whose top object is not a Map fails here
                    // with ClassCastException, which the catch below handles.
                    Map<String, ?> entries = (Map<String, ?>) input.readObject();

                    for (Map.Entry<String, ?> entry : entries.entrySet())
                    {
                        // A value whose type matches none of the branches is skipped, so after the
                        // clear that key is simply absent.
                        Object v = entry.getValue();
                        String key = entry.getKey();

                        // We have to check the type since it's unchecked
                        if (v instanceof Boolean)
                            prefEdit.putBoolean(key, (Boolean) v);
                        else if (v instanceof Float)
                            prefEdit.putFloat(key, (Float) v);
                        else if (v instanceof Integer)
                            prefEdit.putInt(key, (Integer) v);
                        else if (v instanceof Long)
                            prefEdit.putLong(key, (Long) v);
                        else if (v instanceof String)
                            prefEdit.putString(key, (String) v);
                        else if (v instanceof Set)
                            prefEdit.putStringSet(key, (Set<String>) v);
                    }

                    // apply() commits the clear and all puts together and runs asynchronously, so
                    // true means the changes were queued.
                    prefEdit.apply();
                    result = true;
                }
            }
        } catch (Exception ex) {
            Logger.logException("LocalBackup", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    Logger.logException("LocalBackup", ex);
                }
            }
        }

        return result;
    }
}

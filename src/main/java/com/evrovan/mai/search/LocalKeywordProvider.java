/*
 * Keeps recent search keywords in memory, newest first, in one shared instance, and stores them as
 * a JSON array of strings in a file under the app data directory. load replaces the in-memory list
 * with the file's contents. addKeyword and clear change only memory, and save writes the whole
 * list back, so edits survive only if save runs after them. filterKeywords reads only the
 * in-memory list, so it shows stored keywords only after load has run.
 */
package com.evrovan.mai.search;

import android.text.TextUtils;

import com.evrovan.mai.util.Logger;
import com.evrovan.mai.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalKeywordProvider {
    private List<String> keywords;

    private LocalKeywordProvider() {
        keywords = new ArrayList<String>();
    }

    public static LocalKeywordProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void load() {
        // Clearing first means that if the file is missing, empty or not a JSON array, the list
        // stays empty; every exception is printed and dropped.
        keywords.clear();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(getStoreFile());
            // The buffer is sized by available() and filled with a single read, so the whole file
            // is expected to come back in one call.
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            String keywordJsonStr = new String(buf);

            JSONArray jsonArray = new JSONArray(keywordJsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                keywords.add(jsonArray.getString(i));
                Logger.log("LocalKeywordProvider", "loadKeywords " + jsonArray.getString(i));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addKeyword(String k) {
        if (!TextUtils.isEmpty(k)) {
            // remove drops the first equal entry before the insert at the front, so a repeat moves
            // to the top instead of appearing twice: with [a, b], adding b gives [b, a].
            keywords.remove(k);
            keywords.add(0, k);
        }
    }

    public void clear() {
        if (keywords != null) {
            keywords.clear();
        }
    }

    public void save() {
        // An empty list deletes the file, but getStoreFile below creates it again and "[]" is
        // written into it.
        if (keywords == null || keywords.size() == 0) {
            getStoreFile().delete();
        }
        JSONArray array = new JSONArray();
        for (String k : keywords) {
            array.put(k);
            Logger.log("LocalKeywordProvider", "storeKeywords " + k);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getStoreFile());
            fos.write(array.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final List<String> filterKeywords(String origin) {
        List<String> ret = new ArrayList<String>();
        int count = 0;
        for (String k : keywords) {
            // A null origin matches every keyword. Otherwise matching is a case-sensitive
            // substring test, and at most 15 keywords are returned, in list order.
            if (origin == null || k.contains(origin)) {
                ret.add(k);
                count++;
                if (count >= 15) {
                    break;
                }
            }
        }

        return ret;
    }

    private File getStoreFile() {
        // A missing file is created empty, so load then reads an empty string, the JSONArray
        // constructor throws, and the list stays empty.
        File file = new File(StorageUtil.getDataDir(), "searchKeyords");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance lazily without explicit locking.
     */
    private static class SingletonHolder {
        public static final LocalKeywordProvider INSTANCE = new LocalKeywordProvider();
    }
}

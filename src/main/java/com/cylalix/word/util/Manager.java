/*
 * Gathers file and text helpers. It copies a bundled asset database to a writable path, queues
 * per-level audio archives for download into the wordpro folder on external storage, unpacks zip
 * archives, and colors keyword matches in example text. downloadMp3 only queues transfers with
 * DownloadManager; unPackage is a separate call that works on a zip already on disk. The singleton
 * holds no state, and most helpers are static.
 */
package com.cylalix.word.util;

import android.content.Context;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.cylalix.kdm.DownloadManager;
import com.cylalix.word.kaoyan.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Manager {
    private static Manager instance;

    public static Manager getInstance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    /**
     * Streams the asset in 1024-byte chunks until read returns no more bytes, then flushes. Both
     * streams are closed in the finally block even if a write fails, and any existing file at
     * newPath is overwritten.
     */
    public void copyDataBase(Context context, String oldPath, String newPath)
            throws IOException {
        InputStream myInput = context.getAssets().open(oldPath);

        OutputStream myOutput = new FileOutputStream(newPath);

        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            myOutput.close();
            myInput.close();
        }
        Log.e("TAG", "SUCCESS");
    }

    public boolean isCheck() {
        return false;
    }

    /**
     * Returns a value from 0 to count minus 1; count must be positive or Random throws
     * IllegalArgumentException.
     */
    public static int getRandom(int count) {
        Random random = new Random();
        return random.nextInt(count);
    }

    /**
     * Indexed by level; one entry may hold several comma-separated archive addresses for that
     * level.
     */
    static String[] urls = new String[] 
            {
            "http://files.example/wp-content/uploads/2013/09/2.zip",
            "http://files.example/wp-content/uploads/2013/09/3.zip,http://files.example/wp-content/uploads/2013/09/3_1.zip,http://files.example/wp-content/uploads/2013/09/3_2.zip",
            "http://files.example/wp-content/uploads/2013/09/4.zip",
            "http://files.example/wp-content/uploads/2013/09/5.zip,http://files.example/wp-content/uploads/2013/09/5-1.zip,http://files.example/wp-content/uploads/2013/09/5-2.zip"
            ,"http://files.example/wp-content/uploads/2013/09/6.zip,http://files.example/wp-content/uploads/2013/09/6_1.zip,http://files.example/wp-content/uploads/2013/09/6_2.zip,http://files.example/wp-content/uploads/2013/09/6_3.zip",
            "http://mirror.example/uploads/2012/09/7.zip,http://mirror.example/uploads/2012/09/7_1.zip"};
    
    
    
    /**
     * A level of -1, or one beyond the end of the table, is ignored. Otherwise the level's entry
     * is split on commas and each address becomes one download task, saved under its last path
     * segment in the wordpro folder, the same folder SpeechMgr checks for word audio. An entry
     * with three addresses queues three tasks, and any old file with the same name is deleted
     * before its task is queued.
     */
    public static  void downloadMp3(Context context, int level) {
        Log.e("Manager", "downloadMp3");
        
        if(level == -1){
            return ;
        }
        
        if(level >= urls.length){
            return ;
        }
        
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/wordpro";
        File file = new File(path);
        if (!file.exists()) {
            // 若不存在该路径，则创建
            try {
                file.mkdirs();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        
        String[] tmps = urls[level].split(",");
        for(int i =0 ; i<tmps.length;i++){
            String name = tmps[i].substring(tmps[i].lastIndexOf("/") + 1);
            File outFile = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/wordpro/" + name);
            if (outFile.exists()) {
                outFile.delete();
            }
            DownloadManager.instance()
                    .addTask(
                            tmps[i],
                            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)",
                            Environment.getExternalStorageDirectory()
                                    .getAbsolutePath()
                                    + "/wordpro/"
                                    + name,
                            name,
                            "",
                            DownloadManager.NETWORK_MOBILE | DownloadManager.NETWORK_WIFI);
            
        }
    }

    /**
     * The keyword is quoted so it matches literally, and case is ignored. Every match, not just
     * the first, gets the highlight color; for example, field "run" in "Run and run" colors two
     * spans. A null or empty text leaves the view untouched.
     */
    public static void hightlightKeyWord(Context context, TextView tv, String field, String exp) {
        if (exp != null && exp.length() > 0) {
            SpannableString s = new SpannableString(exp);
            Pattern p = Pattern.compile(Pattern.quote(field), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(s);
            while (m.find()) {

                int start = m.start();
                int end = m.end();

                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.word_hight_light)),
                        start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tv.setText(s);
        }

    }
    
    /**
     * Extracts every entry of the zip at zipFileString into outPath. The path is joined by plain
     * string concatenation, so outPath needs a trailing separator. Each entry keeps only its name
     * after the last slash, so folders in the archive are flattened and a later entry with the
     * same name overwrites an earlier one. A failure on one entry is logged and the loop moves on,
     * but a failure opening or reading the archive ends the loop.
     */
    public static void unPackage(String outPath,String zipFileString){
        ZipInputStream zis = null;
        try
        {
            int BUFFER =4096;
            
            FileInputStream fis = new FileInputStream(zipFileString);
            zis = new ZipInputStream(
                    new BufferedInputStream(fis));
            ZipEntry entry;
 
            while((entry=zis.getNextEntry())!=null)
            {
                try
                {
                    Log.i("Unzip: ","="+entry);
                    int count;
                    byte data[] =new byte[BUFFER];
 
                    // Write the currently decompressing entry to disk
                    String strEntry = entry.getName();
                    int index = strEntry.lastIndexOf("/");
                    if(index != -1){                        
                        strEntry =strEntry.substring(index+1);
                    }
                    
                                                       
                    File entryFile =new File(outPath + strEntry);
                    
                    File entryDir =new File(entryFile.getParent());
                    
                    Log.d("Unzip: ",entryFile.getAbsolutePath());                                       
                    Log.e("Unzip: ",entryDir.getAbsolutePath());               
                    if(!entryDir.exists())
                    {    
                        entryDir.mkdirs();
                    }
                    
                    
                    if(!entryFile.exists())
                    {    
                        entryFile.createNewFile();
                    }
                                       
                    FileOutputStream fos =new FileOutputStream(entryFile);
                    BufferedOutputStream dest =new BufferedOutputStream(fos,BUFFER);
                    try
                    {
                        // Reading a ZipInputStream returns -1 at the end of the current entry, not
                        // of the archive, so this loop copies exactly one entry.
                        while ((count = zis.read(data, 0,BUFFER)) !=-1) 
                        {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                    }finally
                    {
                        // Close the output files, also when the entry fails
                        dest.close();
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
 
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally
        {
            // Closed also when a corrupt archive stops the loop
            try
            {
                if(zis != null)
                    zis.close();
            }catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}

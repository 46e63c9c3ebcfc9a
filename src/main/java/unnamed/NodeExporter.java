/*
 * Exports lists of links to dated CSV files under the app's save path: storage nodes, permanent
 * nodes, bookmarks, a video directory and, through exportFolderTree, URLs gathered from files in a
 * folder. Each export builds rows of three strings and hands them to writeCsv, which writes UTF-8
 * and returns the absolute path or an empty string. The result becomes a Chinese status message
 * that can optionally be shown as a toast. exportFolderTree clears the static folderNodes map and
 * fills it through addNode, either directly or through the recursive walkFiles. buildRows then
 * turns each folder's files into rows from QR-code images and .txt lines.
 */
package unnamed;

import android.util.Log;

import de.siegmar.fastcsv.writer.CsvWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.syvitix.szzdogate.Data.PlayItem;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

public class NodeExporter {

    /**
     * Maps a folder path to the file paths collected in it, in visit order. The map is shared by
     * every call and is cleared at the start of each exportFolderTree.
     */
    private static Map<String, List<String>> folderNodes= new HashMap<>();

    public static String exportStorageNodes(boolean msg){
        List<String> nodeList = PathManager.getInstance().getTopPaths();
        Collection<String[]> nodes = new ArrayList<>();
        for (String node:nodeList) {
            // Columns are written as parts[1], parts[0] and a fixed label, the reverse of the
            // order in which splitByDelimiter returns the two parts.
            String[] parts = AppUtils.splitByDelimiter(node, "1");
            nodes.add(new String[]{parts[1], parts[0],"储存节点"});
        }

        String dir = SaveStorage.getSavePath()+File.separator
                +StoragePaths.storageNodeFolder;

        // The folder is created when missing so writeCsv can open the file. The file name carries
        // only the day, so a second export on the same day overwrites the first.
        if(!DocumentFileStore.isDirectory(dir))
            FileUtils.createDirectory(dir);
        String path = writeCsv(nodes, dir, makeCsvFileName("储存节点"));
        String ret = "";
        // An empty path covers both "no rows" and a write failure, because writeCsv returns the
        // same value for each.
        if(!path.isEmpty()){
            ret = "导出【 "+path+"】成功!";
        }else{
            ret = "导出储存节点失败!";
        }

        if(msg)
            DialogHelper.showToast(ret);
        return ret;
    }

    public static String exportPermanentNodes(boolean msg){
        List<String[]> nodeList = new ArrayList<>();
        // Only the first three path slots are read. Slots that are null or empty, or that resolve
        // to an empty URL, are skipped, so at most three rows result.
        for (int i = 0; i <3 ; i++) {
            String path = PathManager.getInstance().getPathAt(i);
            if(path!=null && !path.isEmpty()){
                path = ProtocolUtils.resolveLongActingUrl(path);
                if (!path.isEmpty()) {
                    nodeList.add(AppUtils.splitByDelimiter(path, "1"));
                }
            }
        }

        Collection<String[]> nodes = new ArrayList<>();
        for (String[] node:nodeList) {
            nodes.add(new String[]{node[1], node[0],"常效节点"});
        }
        String dir = SaveStorage.getSavePath()+File.separator
                +StoragePaths.normalNodeFolder;
        if(!DocumentFileStore.isDirectory(dir))
            FileUtils.createDirectory(dir);
        String path = writeCsv(nodes, dir, makeCsvFileName("常效节点"));
        String ret = "";
        if(!path.isEmpty()){
            ret = "导出【 "+path+"】成功!";
        }else{
            ret = "导出常效节点失败!";
        }
        if(msg)
            DialogHelper.showToast(ret);
        return ret;
    }

    public static String exportBookmarks(boolean msg){
        ArrayList<Record> list = MyApp.getInstance().getHelper().getAllBookmarks();
        Collection<String[]> bookmarks = new ArrayList<>();
        for (Record record:list
                ) {
            String tag = record.title;
            // A bookmark with no title falls back to a site name derived from its category.
            if(tag==null || tag.isEmpty())
                tag = SiteNameResolver.getSiteName(record.category.toString());
            // The row is page id, label, and creation time as yyyyMMddHHmm, or an empty string
            // when createdAt is null.
            bookmarks.add(new String[]{record.pageId, tag, formatDate(record.createdAt)});
        }

        String dir = SaveStorage.getSavePath()+File.separator
                +StoragePaths.bookmarkFolder;
        if(!DocumentFileStore.isDirectory(dir))
            FileUtils.createDirectory(dir);
        String path = writeCsv(bookmarks, dir, makeCsvFileName("书签目录"));
        String ret = "";
        if(!path.isEmpty()){
            ret = "导出【 "+path+"】成功!";
        }else if(list.size()==0){
            ret = "尚未储存任何书签，故无目录可以导出!";
        }else{
            ret = "导出书签目录失败!";
        }

        if(msg)
            DialogHelper.showToast(ret);
        return ret;
    }

    public static String exportVideoDirectory(boolean msg){
        PlayItem pi = PathManager.getInstance().pickPath(
                false ,false);
        // The picked item's URL is passed through encodeText and decodeText and appended to an
        // encoded constant prefix, and buildMediaItems turns the result into rows.
        Collection<String[]> ve = ProtocolUtils.buildMediaItems(
              AppUtils.encodeText("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")
                      +AppUtils.decodeText(AppUtils.encodeText(
                      pi.getUrl())));
        String dir = SaveStorage.getSavePath()+File.separator
                +StoragePaths.videoFolder;
        if(!DocumentFileStore.isDirectory(dir))
            FileUtils.createDirectory(dir);
        String path = writeCsv(ve, dir, makeCsvFileName("视频目录"));
        String ret = "";
        if(!path.isEmpty()){
            ret = "导出【 "+path+"】成功!";
        }else{
            ret = "导出视频目录失败!";
        }

        if(msg)
            DialogHelper.showToast(ret);
        return ret;
    }

    /**
     * Returns status messages keyed by folder path or CSV file name, in insertion order. A later
     * put under the same key replaces the earlier message.
     */
    public static LinkedHashMap<String, String> exportFolderTree(String folderPath,
                     String treeResultFilePath, boolean msg){
        folderNodes.clear();
        String ret = "";
        // Relative paths are placed under the save path, and a missing folder is created before it
        // is listed.
        folderPath = resolvePath(folderPath);
        if (!DocumentFileStore.isDirectory(folderPath)) {
            FileUtils.createDirectory(folderPath);
        }
        File[] files = new File(folderPath).listFiles();
        boolean isRecursive = PreferenceUtils.getBoolean(R.string.pref_key_is_recursive_folder);
        // Without recursion, only direct files are gathered, all under folderPath itself, so
        // folderNodes ends with at most one key.
        if(!isRecursive){
            for (File file : files) {
                if (file.isFile()) {
                    addNode(folderPath, file.getPath());
                }
            }
        }else{
            folderPath = resolvePath(folderPath);
            walkFiles(folderPath, files, 0, 0);
        }
        // Reads the same preference as isRecursive above.
        boolean isRecursiveFolder = PreferenceUtils.getBoolean(R.string.pref_key_is_recursive_folder);
        boolean selfFolderCsv = PreferenceUtils.getBoolean(R.string.pref_key_save_csv_in_self_folder);
        ArrayList<String[]> bounds = new ArrayList<>();
        ArrayList<String[]> rows = new ArrayList<>();
        LinkedHashMap<String, String> retMap = new LinkedHashMap<>();
        if(folderNodes.size()==0){
            retMap.put(folderPath, "【"+folderPath+"】文件夹底下无节点可以导出!");
        }
        // There are three outcomes per folder. Without recursion, the rows feed one combined CSV.
        // With recursion and selfFolderCsv, each folder gets its own CSV written inside it. With
        // recursion but no selfFolderCsv, all rows are pooled into one file at folderPath.
        for (Map.Entry<String, List<String>> entry : folderNodes.entrySet()) {
            String key = entry.getKey();
            ArrayList<String[]> list = buildRows(key, entry.getValue());
            if(list.size()==0){
                retMap.put(key, "【"+key+"】文件夹底下无节点可以导出!");
                continue;
            }

            if(!isRecursiveFolder)
                bounds.addAll(list);
            else{
                if(selfFolderCsv){
                    // Only the last path segment names the file; for example, /x/docs gives docs_
                    // followed by the yyyyMMdd day and .csv.
                    String fileName =  makeCsvFileName(key);
                    String res = writeCsv(list, key,  fileName);
                    if(!res.isEmpty())
                        retMap.put( fileName, "导出【 "+res+"】成功!");
                    else
                        retMap.put(fileName, "【"+fileName+"】资料夹底下无节点可以导出!");
                }else{
                    bounds.addAll(list);
                    retMap.put(key, "【"+key+"】文件夹读取到节点");
                }
            }
        }
        // The pooled rows go to treeResultFilePath inside the top folder. When neither preference
        // is set, both blocks below run, and the second message replaces the first under
        // folderPath.
        if(!isRecursiveFolder || !selfFolderCsv){
            ret = writeCsv(bounds, folderPath, treeResultFilePath);
            if(!isRecursiveFolder){
                if(!ret.isEmpty()) {
                    retMap.put(folderPath, "导出【 " + ret + "】成功!");
                }else
                    retMap.put(folderPath, "【"+folderPath+"】文件夹底下无节点可以导出!");
            }
            if(!selfFolderCsv){
                if(!ret.isEmpty()){
                    retMap.put(folderPath, "导出【 "+folderPath+"】各子文件夹节点到【 "+ret+"】成功!");
                }else
                    retMap.put(folderPath, "【"+folderPath+"】文件夹底下无节点可以导出!");
            }
        }

        return retMap;
    }

    /**
     * Visits files from index start onward by recursing on start+1, and descends into each
     * subfolder with level+1. Level only sets the tab indent of the console trace. Stack depth
     * grows with the number of entries in a folder as well as with nesting.
     */
    private static void walkFiles(String folder, File[] files, int start, int level){
        // A folder whose listing is denied or fails gives null and is passed over.
        if(files == null || files.length==start)
            return;
        for (int j = 0; j <level ; j++) {
            System.out.print("\t");
        }

        if(files[start].isFile()) {
            System.out.println(files[start].getName());
            // Files are recorded under their immediate parent, so each subfolder that holds files
            // becomes its own folderNodes key.
            addNode(folder, files[start].getPath());
        }else if(files[start].isDirectory()) {
            System.out.println("[" +files[start].getName()+"]");
            walkFiles(files[start].getPath(), files[start].listFiles(), 0, level+1);
        }
        walkFiles(folder, files, start+1, level);
    }

    private static void addNode(String folder, String path){
        if(folderNodes.containsKey(folder)){
            folderNodes.get(folder).add(path);
        }else{
            ArrayList<String> nodes = new ArrayList<>();
            nodes.add(path);
            folderNodes.put(folder, nodes);
        }
    }

    /**
     * Each row is URL, site tag, file base name. Names ending in jpg or png add one QR-decoded
     * URL, names ending in txt add each URL line, and any other file adds nothing. The suffix
     * tests are case-sensitive and do not require a dot.
     */
    private static ArrayList<String[]> buildRows(String folder, List<String> files) {
        ArrayList<String[]> rows = new ArrayList<>();

        for (String path: files){
            // metas is [base name, site tag], so the row puts the tag before the base name after
            // the URL.
            String[] metas = parseFileName(path);
            if(path.endsWith("jpg") || path.endsWith("png")){
                String url = QrCodeUtils.decodeQrFromUrl(path);
                if(url != null && !url.isEmpty())
                    rows.add(new String[]{url, metas[1], metas[0]});
            }

            if(path.endsWith("txt")){
                for (String  url : readUrlLines(path)
                     ) {
                    if(url != null && !url.isEmpty())
                        rows.add(new String[]{url, metas[1], metas[0]});
                }
            }
        }
        return rows;
    }

    /**
     * Keeps only lines that pass isUrl. On IOException it returns whatever was collected so far,
     * possibly nothing; the reader is closed either way.
     */
    private static List<String> readUrlLines(String txtPath){
        File file = new File(txtPath);
        List<String> texts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                if(isUrl(line))
                    texts.add(line);
            }
            reader.close();
            return texts;
        } catch (IOException e) {
            return texts;
        }
    }
    /**
     * 只做基本的URL格式检查，无法检查协议、域名和IP地址是否真实存在
     */
    public static boolean isUrl(String url){
        // Both steps must succeed: new URL rejects a missing or unknown protocol, and toURI
        // rejects characters that URI syntax forbids, such as an unescaped space.
        try {
            URL urlObj = new URL(url);
            urlObj.toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getExportTimeLabel(){
        Date currentDate = new Date();
        // Minute precision, in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String formattedDate = formatter.format(currentDate);
        return "最后导出时间: "+formattedDate;
    }

    public static String formatDate(Date date){
        if(date != null){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
            return formatter.format(date);
        }else
            return "";
    }

    public static String makeCsvFileName(String textLabel){
        // A label with no separator stays whole; for example, 储存节点 gives 储存节点_ followed by the day
        // and .csv.
        String[] nodes = textLabel.split(File.separator);
        String dirName = textLabel;
        if(nodes.length>0){
            dirName = nodes[nodes.length-1];
        }
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return dirName + "_"+formatter.format(currentDate)+".csv";
    }

    /**
     * 保存成逗号分隔的字符串数组CSV文件，返回文件绝对路径，失败或无内容时返回空字符串
     */
    private static String writeCsv(Collection<String[]> list, String folder, String fileName){
        // An empty collection writes nothing and returns an empty string, the same result as an
        // IOException.
        if(list.size()>0){
            try {
                File csvFile;
                // Adds a separator only when folder does not already end with one.
                if(folder.endsWith(File.separator))
                    csvFile = new File(folder + fileName);
                else
                    csvFile = new File(folder+File.separator + fileName);
                CsvWriter writer = new CsvWriter();
                // FileOutputStream creates the file or truncates an existing one before the rows
                // are written.
                writer.write(new OutputStreamWriter(
                        new FileOutputStream(csvFile), Charset.forName("UTF-8")), list);
                return csvFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
        return "";
    }

    /**
     * Takes the last path segment, cuts it at the first dot, then splits it on '|'. For
     * /a/shop|news.txt the result is shop plus the site name for news. Without a '|', the tag is
     * the site name for "*".
     */
    public static String[] parseFileName(String filePath){
        String url = "";
        String name = "*";
        String[] subs = filePath.split(File.separator);
        if(subs.length>0){
            url = subs[subs.length - 1];
        }
        subs = url.split("\\.");
        if(subs.length>0)
            url=subs[0];
        subs = url.split("\\|");
        if(subs.length>1){
            url=subs[0];
            name = subs[1];
        }
        String tag = SiteNameResolver.getSiteName(name);
        return new String[]{url, tag};
    }

    public static String resolvePath(String path){
        // Null and absolute paths are returned unchanged. Anything else is joined to the save
        // path, so docs becomes the save path, a separator and docs.
        if(path==null || path.startsWith(File.separator))
            return path;
        return SaveStorage.getSavePath()+File.separator+path;
    }
}

/*
 * Holds display data for one file-system entry, or just a string value. The File constructor
 * derives name, directory flag and date_size, which is the last-modified time as "dd/MM/yyyy
 * HH:mm:ss" followed by the entry count for a directory or the truncated size in Kb/Mb for a file.
 * The String constructor sets only value, which toString returns and the adapter parses as a
 * count.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileInfo{

    File file;
    boolean isDir;
    String name;
    String date_size;
    int totalFiles=0;
    String value="";

    public FileInfo(File folder){

        file = folder;
        isDir = file.isDirectory();
        name = folder.getName();

        Date lastModified = new Date(file.lastModified());
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String formattedDateString = formatter.format(lastModified);

        String file_size;
        if (isDir){

            // listFiles returns null for an unreadable directory, which makes .length throw
            // NullPointerException.
            int file_num = file.listFiles().length;
            totalFiles=file_num;
            file_size = file_num + " Files";
        }

        else
        {
            // Integer division truncates, e.g. 5,500,000 bytes gives 5371 Kb, which is at least
            // 1024, so it shows "5 Mb".
            long sizeKb = file.length() / 1024;
            if (sizeKb >= 1024){
                file_size = (sizeKb / 1024) + " Mb";
            }else file_size = sizeKb + " Kb";
        }
        date_size = formattedDateString + "   " + file_size;
    }

    public FileInfo(String s){
        value = s;
    }

    @Override
    public String toString() {

        return value;
    }
}

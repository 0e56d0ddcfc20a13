/*
 * Reads the PaperGenerator folder on external storage one level deep into a flat map keyed by
 * strings and hands it to ExpandableListAdapter to fill the elv_files list. onCreate also stores
 * the vibrator service in the static vibe before the list is built.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;

import java.io.File;
import java.util.HashMap;

/**
 * Lists the app's PDF folder: each folder and file is a group, and a folder expands to its files.
 */
public class FileExplorer extends AppCompatActivity {

    public static Vibrator vibe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        File folder = new File(Environment.getExternalStorageDirectory(), "PaperGenerator");
        ExpandableListView listView = findViewById(R.id.elv_files);
        listView.setAdapter(new ExpandableListAdapter(this, fileMap(folder)));
    }

    // The map that ExpandableListAdapter reads: "size", "N", "sizeN" and "N.M".
    private HashMap<String, FileInfo> fileMap(File folder) {
        HashMap<String, FileInfo> fileMap = new HashMap<>();
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or can't be read, so an empty array
        // stands in: the map then holds only "size" = "0" and the list shows no groups.
        if (files == null) {
            files = new File[0];
        }
        fileMap.put("size", new FileInfo("" + files.length));
        for (int i = 0; i < files.length; i++) {
            fileMap.put("" + i, new FileInfo(files[i]));
            // A plain file gets an empty child list, so every top index N has a "sizeN" key, "0"
            // for files; for example, Old/ holding unit1.pdf plus paper.pdf gives size 2, N
            // entries 0 and 1, sizeN values 1 and 0 and one child key such as 0.0, with indexes in
            // whatever order listFiles returns.
            File[] children = files[i].isDirectory() ? files[i].listFiles() : new File[0];
            fileMap.put("size" + i, new FileInfo("" + children.length));
            for (int j = 0; j < children.length; j++) {
                fileMap.put(i + "." + j, new FileInfo(children[j]));
            }
        }
        return fileMap;
    }
}

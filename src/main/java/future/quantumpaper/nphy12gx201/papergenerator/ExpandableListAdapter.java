/*
 * Adapts a flat HashMap of FileInfo entries into a two-level expandable list, with string keys
 * encoding position: "size" holds the group count, "g" is group g, "size"+g is that group's child
 * count, and "g.c" is child c of group g. Group rows show a PDF or folder icon. Tapping a child
 * row, or expanding or collapsing a group that is not a directory, opens that file as a PDF
 * through a FileProvider content URI. When no viewer app exists, a dialog offers to install a
 * reader. FileExplorer.vibe must be initialized before any tap.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Starts at -1, meaning no group; this class never writes it.
     */
    public static int lastExpand = -1;

    /**
     * Holds the last group passed to onGroupExpanded, and stays -1 until the first expansion.
     */
    public static int currentExpand = -1;

    private Context _context;
    /**
     * Count entries are stored as FileInfo objects whose toString returns the number as text.
     */
    private HashMap<String, FileInfo> fileMap;


    public ExpandableListAdapter(Context context, HashMap<String, FileInfo> fileMap) {

        this._context = context;
        this.fileMap = fileMap;

    }


    @Override
    public FileInfo getChild(int groupPosition, int childPosition) {
        // Builds the key from both positions, e.g. group 2, child 0 gives "2.0"; an absent key
        // yields null.
        return fileMap.get(groupPosition + "." + childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        ViewHolderChild holderChild;
        // Inflates only when there is no recycled view, and caches the looked-up views in the tag
        // so rebinding skips findViewById.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);

            TextView tv_name = convertView.findViewById(R.id.tv_name);
            TextView tv_date_size = convertView.findViewById(R.id.tv_date_size);
            ImageView iv_pdf = convertView.findViewById(R.id.iv_pdf);
            LinearLayout ll_item = convertView.findViewById(R.id.ll_item);

            holderChild = new ViewHolderChild();
            holderChild.tv_name = tv_name;
            holderChild.tv_date_size = tv_date_size;
            holderChild.iv_pdf = iv_pdf;
            holderChild.ll_item = ll_item;

            convertView.setTag(holderChild);

        } else holderChild = (ViewHolderChild) convertView.getTag();

        // The item is captured as final so the listener opens the file of this binding; the
        // listener is replaced on each bind because rows are recycled.
        final FileInfo item = getChild(groupPosition, childPosition);

        holderChild.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileExplorer.vibe.vibrate(50);
                openPdf(item.file);
            }
        });

        holderChild.tv_name.setText(item.name);
        holderChild.tv_date_size.setText(item.date_size);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: key "size1" holding a FileInfo with value "4" gives 4 children. A missing key
        // throws NullPointerException, and non-numeric text throws NumberFormatException.
        return Integer.parseInt(fileMap.get("size" + groupPosition).toString());
    }

    @Override
    public FileInfo getGroup(int groupPosition) {
        return fileMap.get(groupPosition + "");
    }

    @Override
    public int getGroupCount() {
        // Reads the group count the same way as getChildrenCount, from the key "size".
        return Integer.parseInt(fileMap.get("size").toString());
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

        FileInfo item = getGroup(groupPosition);
        // Collapsing a file group also opens the file, so a file group opens on every tap whatever
        // its state.
        if (!item.isDir) {
            FileExplorer.vibe.vibrate(50);
            openPdf(item.file);
        }
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        FileInfo item = getGroup(groupPosition);
        if (!item.isDir) {
            FileExplorer.vibe.vibrate(50);
            openPdf(item.file);
        }
        // Recorded for every group, whether it is a directory or a file.
        currentExpand = groupPosition;
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, parent, false);

            TextView tv_name = convertView.findViewById(R.id.tv_name);
            TextView tv_date_size = convertView.findViewById(R.id.tv_date_size);
            ImageView iv_pdf = convertView.findViewById(R.id.iv_pdf);
            LinearLayout ll_group = convertView.findViewById(R.id.ll_group);

            holder = new ViewHolder();
            holder.tv_name = tv_name;
            holder.tv_date_size = tv_date_size;
            holder.iv_pdf = iv_pdf;
            holder.ll_group = ll_group;

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        FileInfo item = getGroup(groupPosition);

        // Both branches set the icon because a recycled view would otherwise keep the previous
        // row's image.
        if (!item.isDir) {
            holder.iv_pdf.setImageResource(R.drawable.pdf2);
        } else holder.iv_pdf.setImageResource(R.drawable.folder);

        holder.tv_name.setText(item.name);
        holder.tv_date_size.setText(item.date_size);

        return convertView;
    }
    public void openPdf(File file) {

        MimeTypeMap mimeType = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the "pdf" extension, whatever the file's actual name.
        final String type = mimeType.getMimeTypeFromExtension("pdf");
        // The authority is the package name plus ".my.package.name.provider" and must match the
        // provider declared in the manifest. FileProvider throws IllegalArgumentException for a
        // file outside its configured paths.
        intent.setDataAndType(FileProvider.getUriForFile(_context, _context.getApplicationContext()
                        .getPackageName() + ".my.package.name.provider", file),
                type);

        // NEW_TASK is needed because _context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the viewer app temporary read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            _context.startActivity(intent);
        }catch (ActivityNotFoundException e){
            InstallPdfReader();
        }
    }

    /**
     * Caches the views of a group row, the counterpart of ViewHolderChild for child rows.
     */
    public static class ViewHolder {
        private ImageView iv_pdf;
        public TextView tv_name;
        public TextView tv_date_size;
        public LinearLayout ll_group;
    }

    public static class ViewHolderChild {
        public ImageView iv_pdf;
        public TextView tv_name;
        public TextView tv_date_size;
        public LinearLayout ll_item;
    }

    /**
     * Shows a dialog that cannot be dismissed by Back. "Install Now" opens the reader's store page
     * through the market: scheme, while Cancel has a null listener and only dismisses.
     */
    private void InstallPdfReader() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("Install Pdf Reader.")
                .setMessage("It seems your default Reader is not able to open PDF. \n\nPlease install Google or Adobe Pdf Reader.")
                .setCancelable(false)
                .setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
                        }catch (ActivityNotFoundException e){
                            // Falls back to the web store page when no app handles the market:
                            // scheme.
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
                        }
                    }
                }).setNegativeButton("Cancel", null);

        builder.show();
    }
}

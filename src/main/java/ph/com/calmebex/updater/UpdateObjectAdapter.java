/*
 * Binds UpdateObject items to list rows inflated from update_item. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag. populateViews picks one of four row states from the
 * item's flags: downloading, already updated, downloaded and ready to install, or selectable by
 * checkbox. Icons load through the shared ImageManager, keyed by photo URL. identifyViews and
 * populateViews are public and static and use only their arguments.
 */
package ph.com.calmebex.updater;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class UpdateObjectAdapter extends ArrayAdapter<UpdateObject>
{
    private List<UpdateObject> items;
    private Activity activity;
    public ImageManager imageManager;

    public UpdateObjectAdapter(Activity activity, int textViewResourceId,
            List<UpdateObject> items, ImageManager imgMan) {
        super(activity, textViewResourceId, items);
        this.items = items;
        this.activity = activity;
        imageManager = imgMan;
    }

    public static class ViewHolder
    {
        public TextView progressText;
        public TextView filesize;
        public ProgressBar progressBar;
        public TextView name;
        public ImageView icon;
        public TextView description;
        public CheckBox checkBox;
        public Button install;
        public RelativeLayout progressLayout;
        public FrameLayout checkLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;

        // With no row to recycle, a new one is inflated and its child views are looked up once;
        // otherwise the holder saved in the tag by identifyViews is reused.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.update_item, null);

            holder = new ViewHolder();
            v = identifyViews(holder, v);
        }
        else
        {
            holder = (ViewHolder) v.getTag();
        }

        UpdateObject o = items.get(position);
        if (o != null)
        {
            v = populateViews(holder, o, v, imageManager, activity);
        }

        return v;
    }


    /**
     * Must run once for each newly inflated row before populateViews, which reads only the
     * holder's fields.
     */
    public static View identifyViews(ViewHolder holder, View v)
    {
        holder.name = (TextView) v.findViewById(R.id.updateitem_name);
        holder.description = (TextView) v.findViewById(R.id.updateitem_desc);
        holder.icon = (ImageView) v.findViewById(R.id.updateitem_image);
        holder.filesize = (TextView) v.findViewById(R.id.updateitem_filesize);
        holder.checkBox = (CheckBox) v.findViewById(R.id.updateitem_check);
        holder.install = (Button) v.findViewById(R.id.updateitem_install);
        holder.progressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        holder.progressText = (TextView) v.findViewById(R.id.updateitem_progresstext);
        holder.checkLayout = (FrameLayout) v.findViewById(R.id.checkLL);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.updateitem_progressbar);
        // Set tag to view holder
        v.setTag(holder);

        return v;
    }

    public static View populateViews(ViewHolder holder, UpdateObject o, View v, ImageManager m, Activity a)
    {
        // Set info
        holder.name.setText(o.name);
        // Removes the install touch forwarder a recycled row may still carry from a downloaded
        // item; it is set again below only for downloaded items.
        v.setOnTouchListener(null);
        // Set image
        if (!holder.icon.equals(o.photoURL))
        {
            // ImageManager's loader compares this tag with the URL it loaded, so the bitmap is
            // applied only if the row still wants that image.
            holder.icon.setTag(o.photoURL);
            m.displayImage(o.photoURL, a, holder.icon);
        }

        // Set border
        if (o.type.equals(UpdateObject.TYPE_MAIN))
        {
            ImageView border = (ImageView) v.findViewById(R.id.border);
            border.setVisibility(View.GONE);
        }
        else
        {
            ImageView border = (ImageView) v.findViewById(R.id.border);
            border.setVisibility(View.VISIBLE);
        }

        double filesize= Utilities.convertServerFileSize(new Double(o.filesize).longValue());
        // The converted double is shown in parentheses with an "mb" suffix.
        holder.filesize.setText("(" + filesize + "mb)");

        // The downloading flag takes precedence over every other flag.
        if(o.downloading)
        {
            holder.description.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.checkLayout.setVisibility(View.GONE);
            // Example: progress 0 shows "(waiting)" and 37 shows "37%".
            String progress = (o.download_progress == 0) ? "(waiting)"
                    : o.download_progress + "%";
            holder.progressBar.setProgress(o.download_progress);
            holder.progressText.setText(progress);
            v.setClickable(false);
        }
        else
        {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(o.description);

            // Updated rows hide both the progress and the checkbox areas and show item_updated in
            // the size field.
            if (o.currentVersionUpdated)
            {
                holder.progressLayout.setVisibility(View.GONE);
                holder.checkLayout.setVisibility(View.GONE);
                holder.filesize.setText(R.string.item_updated);
                v.setClickable(false);
            }
            else
            {
                holder.progressLayout.setVisibility(View.GONE);
                holder.checkLayout.setVisibility(View.VISIBLE);

                if (!o.downloaded)
                {
                    holder.install.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The checkbox mirrors the model's selected flag. A mandatory main update also
                    // makes the row non-clickable.
                    boolean selected = o.selected;
                    holder.checkBox.setChecked(selected);

                    if (o.type.equals(UpdateObject.TYPE_MAIN))
                    {
                        if(o.isMandatory) {
                            v.setClickable(false);
                        }
                    }
                }
                else
                {
                    holder.filesize.setText(R.string.item_downloaded);
                    holder.install.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                    // Binding a downloaded row changes the model item itself to not selected.
                    o.selected = false;

                    final Button installBtn = holder.install;
                    // Each touch event on the row is replayed on the install button; returning
                    // false leaves the event for the row's own handling as well.
                    View.OnTouchListener ontouch = new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View row, MotionEvent event) {
                            installBtn.dispatchTouchEvent(event);
                            return false;
                        }

                    };
                    v.setOnTouchListener(ontouch);

                    if (o.type.equals(UpdateObject.TYPE_MAIN))
                    {
                        v.setClickable(true);
                    }

                }
                
            }
        }

        return v;

    }

}

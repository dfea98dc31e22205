/*
 * Two list adapters feed wall data into Android list views: ListMessageWallAdapter shows the posts
 * of a wall, and ListWallAdapter shows the list of walls. Each holds a replaceable ArrayList that
 * setArrayList swaps in before asking the view to redraw. Each reuses row views through a
 * ViewHolder kept in the row's tag. Taps on a post's author name or report link go to a
 * ListMessageWallAdapterListener, while ListWallAdapter keeps a selected index that
 * setSelectedWall changes and getView highlights. A null list counts as empty in every count and
 * lookup.
 */
package com.torlano.funny.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteWall;
import com.torlano.funny.objects.InsoliteWallPost;
import com.torlano.funny.tools.ArabicUtilities;

import java.util.ArrayList;

public class WallUtils {



    /**
     * Callbacks for taps inside a message row; each receives the post bound to the tapped row at
     * the moment of the tap.
     */
    public interface ListMessageWallAdapterListener {

        void onClickUser(InsoliteWallPost post);
        void onClickReport(InsoliteWallPost post);

    }

    public static class ListMessageWallAdapter extends BaseAdapter {

        /**
         * Used here to format post dates and to learn the signed-in user through model.me.
         */
        private Model model;
        private final Activity context;
        /**
         * Stays null until a list is given; every accessor below treats null as an empty list.
         */
        private ArrayList<InsoliteWallPost> listeMessages = null;
        private ListMessageWallAdapterListener listener;

        /**
         * This constructor leaves the list and the listener null; without a listener a tap on a
         * name or report link does nothing.
         */
        public ListMessageWallAdapter(Activity context) {
            this.context = context;
            model = Model.getModel();
        }

        public ListMessageWallAdapter(Activity context, ArrayList<InsoliteWallPost> listeMessages, ListMessageWallAdapterListener listener) {
            this.context = context;
            this.listeMessages = listeMessages;
            this.listener = listener;
            model = Model.getModel();

        }
        /**
         * Keeps a reference to the given list rather than a copy, then redraws.
         */
        public void setArrayList(ArrayList<InsoliteWallPost> liste)
        {
            this.listeMessages = liste;
            this.notifyDataSetChanged();
        }

        /**
         * A null list gives 0, so the view shows no rows instead of failing.
         */
        public int getCount() {
            if (listeMessages != null)
                return listeMessages.size();
            else
                return 0;
        }

        /**
         * Returns null rather than throwing when the list is null or the index is past the end.
         */
        public Object getItem(int i) {
            if (listeMessages != null && i < listeMessages.size()) {
                return listeMessages.get(i);
            }
            return null;
        }

        /**
         * The position doubles as the id, so ids follow row order, not the posts themselves.
         */
        public long getItemId(int position) {
            return position;
        }
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder vg = null;
            // Child views are looked up only when a row is first inflated; recycled rows get them
            // back from the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_wall_fragment, null);
                vg = new ViewHolder();
                vg.relativeLayout = convertView.findViewById(R.id.relativeLayout);
                vg.img = convertView.findViewById(R.id.img);
                vg.date = convertView.findViewById(R.id.date);
                vg.owner = convertView.findViewById(R.id.owner);
                vg.text = convertView.findViewById(R.id.text);
                vg.report = convertView.findViewById(R.id.report);
                // These listeners are attached once per inflated row and read the post from the
                // tapped view's tag. The tag is rebound on every getView call, so a recycled row
                // reports the post it shows now, not the one it was created for.
                vg.owner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InsoliteWallPost post = (InsoliteWallPost)v.getTag();
                        if (post != null && ListMessageWallAdapter.this.listener != null)
                        {
                            ListMessageWallAdapter.this.listener.onClickUser(post);
                        }
                    }
                });
                vg.report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InsoliteWallPost post = (InsoliteWallPost)v.getTag();
                        if (post != null && ListMessageWallAdapter.this.listener != null)
                        {
                            ListMessageWallAdapter.this.listener.onClickReport(post);
                        }
                    }
                });

                convertView.setTag(vg);
            }
            else {
                vg = (ViewHolder) convertView.getTag();
            }
            convertView.setOnClickListener(null);
            // Backgrounds alternate by position: rows 0, 2 and 4 are white, while rows 1 and 3 use
            // comment_row_background. Both branches set a color because a recycled row still
            // carries the color of its previous position.
            if (i % 2 == 0) {
                vg.relativeLayout.setBackgroundColor(Color.WHITE);
            } else {
                vg.relativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.comment_row_background));
            }

            if (listeMessages != null && i < listeMessages.size()) {
                InsoliteWallPost post = listeMessages.get(i);
                if (post != null) {

                    // The gender code picks the avatar: "MOD", "M" and "F" each map to their own
                    // drawable, and any other value maps to momo_gender_u.
                    if (post.getGender().equals("MOD"))
                    {
                        vg.img.setImageResource(R.drawable.momo_gender_w);
                    }
                    else if (post.getGender().equals("M"))
                    {
                        vg.img.setImageResource(R.drawable.momo_gender_m);
                    }
                    else if (post.getGender().equals("F"))
                    {
                        vg.img.setImageResource(R.drawable.momo_gender_f);
                    }
                    else
                    {
                        vg.img.setImageResource(R.drawable.momo_gender_u);
                    }

                    vg.date.setText(model.getDisplayPostDate(post.getDate()));
                    vg.owner.setText(ArabicUtilities.reshapeSentence(post.getUserName()));
                    vg.text.setText(ArabicUtilities.reshapeSentence(post.getText()));
                    // The report link is hidden on the signed-in user's own posts, and INVISIBLE
                    // keeps its space in the layout. With model.me null, the link is always shown.
                    if (model.me != null && post.getUserId() == model.me.getIdUser()) {
                        vg.report.setVisibility(View.INVISIBLE);
                    } else {
                        vg.report.setVisibility(View.VISIBLE);
                        vg.report.setText(context.getString(R.string.report));
                    }
                    // These tags tell the listeners set at inflation which post was tapped.
                    vg.owner.setTag(post);
                    vg.report.setTag(post);
                }
            }

            return convertView;
        }
        private class ViewHolder {
            RelativeLayout relativeLayout;
            ImageView img;
            TextView date;
            TextView owner;
            TextView text;
            TextView report;
        }
    }

    public interface ListWallAdapterListener {

        void onClickWall(InsoliteWall wall);

    }

    public static class ListWallAdapter extends BaseAdapter {

        private Activity context;
        private ArrayList<InsoliteWall> liste = null;
        /**
         * Starts at -1, which matches no row, so nothing is highlighted until setSelectedWall is
         * called.
         */
        private int selectedItem = -1;
        private ListWallAdapterListener listener;

        public ListWallAdapter(Activity context) {
            this.context = context;
            liste = null;
        }

        public ListWallAdapter(Activity context, ArrayList<InsoliteWall> liste) {
            this.context = context;
            this.liste = liste;
        }

        public void setListener(ListWallAdapterListener listener)
        {
            this.listener = listener;
        }
        public void setArrayList(ArrayList<InsoliteWall> liste)
        {
            this.liste = liste;
            this.notifyDataSetChanged();
        }

        /**
         * The stored position is compared with row positions in getView and is not checked against
         * the list size.
         */
        public void setSelectedWall(int i)
        {
            this.selectedItem = i;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            if (liste != null)
                return liste.size();
            else
                return 0;
        }

        public Object getItem(int i) {
            if (liste != null && i < liste.size()) {
                return liste.get(i);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder vg = null;
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.item_list_wall, null);
                vg = new ViewHolder();
                vg.relativeLayout = convertView.findViewById(R.id.relativeLayout);
                vg.img = convertView.findViewById(R.id.img);
                vg.name = convertView.findViewById(R.id.name);
                vg.divider1 = convertView.findViewById(R.id.divider1);
                vg.divider2 = convertView.findViewById(R.id.divider2);
                convertView.setTag(vg);
            }
            else {
                vg = (ViewHolder) convertView.getTag();
            }

            // nextWall stays null for the last row, so that row always takes the divider1 branch.
            InsoliteWall nextWall = null;
            if (liste != null && i < liste.size()) {

                InsoliteWall wall = liste.get(i);

                if ( (i + 1) < liste.size() )
                {
                    nextWall = liste.get(i + 1);
                }


                if (wall != null) {
                    vg.name.setText(wall.getName());

                    // A category change between this wall and the next shows divider2 instead of
                    // divider1. For categories A, A, B: row 0 shows divider1, row 1 shows
                    // divider2, and row 2, the last row, shows divider1.
                    if (nextWall != null && !wall.getCategorie().equals(nextWall.getCategorie()))
                    {
                        vg.divider2.setVisibility(View.VISIBLE);
                        vg.divider1.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        vg.divider2.setVisibility(View.INVISIBLE);
                        vg.divider1.setVisibility(View.VISIBLE);
                    }
                    // Closed walls are greyed out and never highlighted, even when selected.
                    if (wall.isClosed()) {
                        vg.name.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
                        vg.relativeLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.list_wall_background));
                        vg.img.setAlpha(0.3f);
                    } else {
                        // Alpha is reset to full because a recycled row may come from a closed
                        // wall dimmed to 0.3.
                        vg.img.setAlpha(1.0f);
                        // The selected open wall gets the menu color with white text. Other open
                        // walls get the list background and the gray_to_white color state list,
                        // and both are set each time for recycled rows.
                        if (i == selectedItem) {
                            vg.relativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.menu));
                            vg.name.setTextColor(Color.WHITE);
                        } else {
                            vg.name.setTextColor(ContextCompat.getColorStateList(context, R.color.gray_to_white));
                            vg.relativeLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.list_wall_background));
                        }
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout relativeLayout;
            ImageView img;
            TextView name;
            View divider1,divider2;
        }
    }

}

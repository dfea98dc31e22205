package com.torlano.funny.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.ParentActivity;
import com.torlano.funny.activities.ShowImageActivity;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteContact;
import com.torlano.funny.objects.InsoliteContactMessage;
import com.torlano.funny.tools.ArabicUtilities;
import com.torlano.funny.tools.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class MessageUtils {

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = -12434878;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private static void roundImageViewIfAny(ImageView imageView, int pixels) {
        if (imageView != null && imageView.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null) {
                imageView.setImageBitmap(getRoundedCornerBitmap(bitmap, pixels));
            }
        }
    }

    public static class ListMessagesAdapter extends BaseAdapter {

        private final Activity context;
        private ArrayList<InsoliteContactMessage> listeMessages;
        private final int MAX_WIDTH = 200, MAX_HEIGHT = 200;
        private Model model = Model.getModel();
        ImageLoader imageLoader;

        public ListMessagesAdapter(Activity context) {
            this.context = context;
        }

        public ListMessagesAdapter(Activity context, ArrayList<InsoliteContactMessage> listeMessages) {
            this.context = context;
            this.listeMessages = listeMessages;
        }

        public void setArrayList(ArrayList<InsoliteContactMessage> arrayList) {
            this.listeMessages = arrayList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (listeMessages != null ? listeMessages.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return ((listeMessages != null && position < listeMessages.size()) ? listeMessages.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean isNewDate(String date1, String date2) {
            boolean ok = false;
            Date dateMsg = model.getDateFromStringUTC(date1);
            Date dateMsg2 = model.getDateFromStringUTC(date2);
            if (dateMsg != null && dateMsg2 != null) {
                long timemsg = dateMsg.getTime();
                long timemsg2 = dateMsg2.getTime();
                if (Math.abs(timemsg - timemsg2) > 5 * 60 * 1000)
                    ok = true;
            }
            return ok;
        }

        private class ViewHolder {
            TextView date;
            TextView myMessage;
            ImageView myImageView;
            TextView contactMessage;
            ImageView contactImageView;
            RelativeLayout relativeLayout;
            View myMessageBubble;
            View myImageBubble;
            View contactMessageBubble;
            View contactImageViewBubble;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View row = null;
            if (convertView == null) {
                // interpret l'item xml
                row = context.getLayoutInflater().inflate(R.layout.item_message_contact, null);
                viewHolder = new ViewHolder();
                viewHolder.relativeLayout = row.findViewById(R.id.relativeLayout);
                viewHolder.date = row.findViewById(R.id.date);
                viewHolder.myMessage = row.findViewById(R.id.myMessage);
                viewHolder.myImageView = row.findViewById(R.id.myImage);
                viewHolder.contactMessage = row.findViewById(R.id.contactMessage);
                viewHolder.contactImageView = row.findViewById(R.id.contactImage);
                viewHolder.myMessageBubble = row.findViewById(R.id.myMessageBubble);
                viewHolder.myImageBubble = row.findViewById(R.id.myImageBubble);
                viewHolder.contactMessageBubble = row.findViewById(R.id.contactMessageBubble);
                viewHolder.contactImageViewBubble = row.findViewById(R.id.contactImageViewBubble);
                row.setTag(viewHolder);
            } else {
                row = convertView;
                viewHolder = (ViewHolder) row.getTag();
            }
            row.setOnClickListener(null);

            if (listeMessages != null && position < listeMessages.size()) {
                final InsoliteContactMessage message = listeMessages.get(position);
                if (message != null) {
                    InsoliteContactMessage messagePrec = null;
                    if (position - 1 >= 0) {
                        messagePrec = listeMessages.get(position - 1);
                    }
                    if (position == 0) {
                        viewHolder.date.setVisibility(View.VISIBLE);
                        viewHolder.date.setText(model.getDisplayDate(message.getDate()));
                    } else if (messagePrec != null) {
                        if (isNewDate(message.getDate(), messagePrec.getDate())) {
                            viewHolder.date.setVisibility(View.VISIBLE);
                            viewHolder.date.setText(model.getDisplayDate(message.getDate()));
                        } else {
                            viewHolder.date.setVisibility(View.GONE);
                        }
                    }

                    if ((model.me != null) && (model.me.getIdUser() == message.getIdFrom())) {
                        if ("TXT".equals(message.getType())) {
                            viewHolder.myMessageBubble.setVisibility(View.VISIBLE);
                            viewHolder.myMessage.setVisibility(View.VISIBLE);
                            viewHolder.myMessage.setSingleLine(false);
                            viewHolder.myMessage.setText(ArabicUtilities.reshapeSentence(message.getText()));

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.myMessage.getLayoutParams();
                            float density = ((ParentActivity) context).getDensity();
                            int width = parent.getWidth() - params.rightMargin - params.leftMargin;
                            int mWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                            int mHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            viewHolder.myMessage.measure(mWidthSpec, mHeightSpec);
                            ViewGroup.LayoutParams pp = viewHolder.myMessageBubble.getLayoutParams();
                            pp.width = viewHolder.myMessage.getMeasuredWidth() + (int)(16*2*density);
                            pp.height = viewHolder.myMessage.getMeasuredHeight() + (int)(7*2*density);
                            viewHolder.myMessageBubble.setLayoutParams(pp);

                            viewHolder.myImageView.setImageBitmap(null);
                            viewHolder.myImageView.setVisibility(View.GONE);
                            viewHolder.myImageBubble.setVisibility(View.GONE);

                            viewHolder.contactMessageBubble.setVisibility(View.GONE);
                            viewHolder.contactMessage.setVisibility(View.GONE);

                            viewHolder.contactImageViewBubble.setVisibility(View.GONE);
                            viewHolder.contactImageView.setImageBitmap(null);
                            viewHolder.contactImageView.setVisibility(View.GONE);
                        } else if ("IMG".equals(message.getType())) {
                            viewHolder.myImageBubble.setVisibility(View.VISIBLE);
                            viewHolder.myImageView.setVisibility(View.VISIBLE);

                            float ratio = 1;
                            if (message.getWidth() > MAX_WIDTH || message.getHeight() > MAX_HEIGHT) {
                                int max = (message.getWidth() > message.getHeight() ? message.getWidth() : message.getHeight());
                                ratio = ((float)MAX_WIDTH) / max;
                            }
                            final float ratio2 = ratio;

                            float density = ((ParentActivity) context).getDensity();
                            ViewGroup.LayoutParams pp = viewHolder.myImageView.getLayoutParams();
                            pp.width = (int)(message.getWidth() * ratio * density);
                            pp.height = (int)(message.getHeight() * ratio * density);
                            viewHolder.myImageView.setLayoutParams(pp);

                            pp = viewHolder.myImageBubble.getLayoutParams();
                            pp.width = (int)((message.getWidth() * ratio + 16) * density);
                            pp.height = (int)((message.getHeight() * ratio + 12) * density);
                            viewHolder.myImageBubble.setLayoutParams(pp);

                            viewHolder.myImageView.setImageBitmap(null);

                            if (imageLoader == null) {
                                imageLoader = new ImageLoader(context);
                            }
                            if (message.getText().length() > 0) {
                                imageLoader.DisplayImage(model.getMessageImageURLFromFileName(message.getText()), viewHolder.myImageView,
                                        false, new ImageLoader.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(boolean success, ImageView imageView) {
                                                if (success) {
                                                    roundImageViewIfAny(imageView, (int)(12/ ratio2));
                                                }
                                            }
                                        });
                                roundImageViewIfAny(viewHolder.myImageView, (int) (12/ ratio2));
                            }
                            final ViewHolder viewHolder2 = viewHolder;
                            viewHolder.myImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BitmapDrawable bitmap = (BitmapDrawable)viewHolder2.myImageView.getDrawable();
                                    if (bitmap != null) {
                                        Intent i = new Intent(context, ShowImageActivity.class);
                                        i.putExtra("imagePath", message.getText());
                                        context.startActivity(i);
                                        context.overridePendingTransition(R.anim.activity_scale_open_center, R.anim.no_move);
                                    }
                                }
                            });

                            viewHolder.myMessage.setVisibility(View.GONE);
                            viewHolder.myMessageBubble.setVisibility(View.GONE);
                            viewHolder.contactMessageBubble.setVisibility(View.GONE);
                            viewHolder.contactMessage.setVisibility(View.GONE);
                            viewHolder.contactImageViewBubble.setVisibility(View.GONE);
                            viewHolder.contactImageView.setImageBitmap(null);
                            viewHolder.contactImageView.setVisibility(View.GONE);
                        } else {
                            viewHolder.myMessageBubble.setVisibility(View.GONE);
                            viewHolder.myImageBubble.setVisibility(View.GONE);
                            viewHolder.myImageView.setImageBitmap(null);
                            viewHolder.myImageView.setVisibility(View.GONE);
                            viewHolder.contactMessageBubble.setVisibility(View.GONE);
                            viewHolder.contactMessage.setVisibility(View.GONE);
                            viewHolder.contactImageViewBubble.setVisibility(View.GONE);
                            viewHolder.contactImageView.setImageBitmap(null);
                            viewHolder.contactImageView.setVisibility(View.GONE);
                        }
                    } else {
                        if ("TXT".equals(message.getType())) {
                            viewHolder.contactMessageBubble.setVisibility(View.VISIBLE);
                            viewHolder.contactMessage.setVisibility(View.VISIBLE);
                            viewHolder.contactMessage.setText(ArabicUtilities.reshapeSentence(message.getText()));

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.contactMessage.getLayoutParams();
                            float density = ((ParentActivity) context).getDensity();
                            int width = parent.getWidth() - params.rightMargin - params.leftMargin;
                            int mWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
                            int mHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            viewHolder.contactMessage.measure(mWidthSpec, mHeightSpec);
                            ViewGroup.LayoutParams pp = viewHolder.contactMessageBubble.getLayoutParams();
                            pp.width = viewHolder.contactMessage.getMeasuredWidth() + (int)(16*2*density);
                            pp.height = viewHolder.contactMessage.getMeasuredHeight() + (int)(7*2*density);
                            viewHolder.contactMessageBubble.setLayoutParams(pp);

                            viewHolder.myMessage.setVisibility(View.GONE);
                            viewHolder.myMessageBubble.setVisibility(View.GONE);
                            viewHolder.myImageBubble.setVisibility(View.GONE);
                            viewHolder.myImageView.setImageBitmap(null);
                            viewHolder.myImageView.setVisibility(View.GONE);

                            viewHolder.contactImageViewBubble.setVisibility(View.GONE);
                            viewHolder.contactImageView.setImageBitmap(null);
                            viewHolder.contactImageView.setVisibility(View.GONE);
                        } else if ("IMG".equals(message.getType())) {
                            viewHolder.contactImageViewBubble.setVisibility(View.VISIBLE);
                            viewHolder.contactImageView.setVisibility(View.VISIBLE);

                            float ratio = 1;
                            if (message.getWidth() > MAX_WIDTH || message.getHeight() > MAX_HEIGHT) {
                                int max = (message.getWidth() > message.getHeight() ? message.getWidth() : message.getHeight());
                                ratio = ((float)MAX_WIDTH) / max;
                            }
                            final float ratio2 = ratio;

                            float density = ((ParentActivity) context).getDensity();
                            ViewGroup.LayoutParams pp = viewHolder.contactImageView.getLayoutParams();
                            pp.width = (int)(message.getWidth() * ratio * density);
                            pp.height = (int)(message.getHeight() * ratio * density);
                            viewHolder.contactImageView.setLayoutParams(pp);

                            pp = viewHolder.contactImageViewBubble.getLayoutParams();
                            pp.width = (int)((message.getWidth() * ratio + 16) * density);
                            pp.height = (int)((message.getHeight() * ratio + 12) * density);
                            viewHolder.contactImageViewBubble.setLayoutParams(pp);

                            viewHolder.contactImageView.setImageBitmap(null);

                            if (imageLoader == null) {
                                imageLoader = new ImageLoader(context);
                            }
                            if (message.getText().length() > 0) {
                                imageLoader.DisplayImage(model.getMessageImageURLFromFileName(message.getText()), viewHolder.contactImageView,
                                        false, new ImageLoader.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(boolean success, ImageView imageView) {
                                                if (success) {
                                                    roundImageViewIfAny(imageView, (int)(12/ ratio2));
                                                }
                                            }
                                        });
                                roundImageViewIfAny(viewHolder.contactImageView, (int)(12/ ratio2));
                            }
                            final ViewHolder viewHolder2 = viewHolder;
                            viewHolder.contactImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BitmapDrawable bitmap = (BitmapDrawable)viewHolder2.contactImageView.getDrawable();
                                    if (bitmap != null) {
                                        Intent i = new Intent(context, ShowImageActivity.class);
                                        i.putExtra("imagePath", message.getText());
                                        context.startActivity(i);
                                        context.overridePendingTransition(R.anim.activity_scale_open_center, R.anim.no_move);
                                    }
                                }
                            });

                            viewHolder.myMessageBubble.setVisibility(View.GONE);
                            viewHolder.myMessage.setVisibility(View.GONE);
                            viewHolder.myImageBubble.setVisibility(View.GONE);
                            viewHolder.myImageView.setImageBitmap(null);
                            viewHolder.myImageView.setVisibility(View.GONE);
                            viewHolder.contactMessageBubble.setVisibility(View.GONE);
                            viewHolder.contactMessage.setVisibility(View.GONE);
                        } else {
                            viewHolder.contactMessageBubble.setVisibility(View.GONE);
                            viewHolder.myMessageBubble.setVisibility(View.GONE);
                            viewHolder.myMessage.setVisibility(View.GONE);
                            viewHolder.myImageBubble.setVisibility(View.GONE);
                            viewHolder.myImageView.setImageBitmap(null);
                            viewHolder.myImageView.setVisibility(View.GONE);
                            viewHolder.contactImageViewBubble.setVisibility(View.GONE);
                            viewHolder.contactImageView.setImageBitmap(null);
                            viewHolder.contactImageView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            return row;
        }
    }


    public interface ListContactsAdapterListener {
        public void onClickContact(InsoliteContact contact);
    }

    public static class ListContactsAdapter extends BaseAdapter {

        private int selectedContactId;
        private Activity context;
        private ArrayList<InsoliteContact> liste;
        private ListContactsAdapterListener listener;
        private Model model;

        public ListContactsAdapter(Activity context) {
            this.model = Model.getModel();
            this.selectedContactId = 0;
            this.context = context;
            this.liste = null;
        }

        public ListContactsAdapter(Activity context, ArrayList<InsoliteContact> liste) {
            this.model = Model.getModel();
            this.selectedContactId = 0;
            this.context = context;
            this.liste = liste;
        }

        public void setListener(ListContactsAdapterListener listener) {
            this.listener = listener;
        }

        public void setArrayList(ArrayList<InsoliteContact> arrayList) {
            this.liste = arrayList;
            this.notifyDataSetChanged();
        }

        public void setSelectedContact(int selectedContactId) {
            this.selectedContactId = selectedContactId;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (liste != null ? liste.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return ((liste != null && position < liste.size()) ? liste.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView date;
            ImageView img;
            TextView owner;
            TextView text;
            TextView unread;
            RelativeLayout relativeLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View row = null;
            if (convertView == null) {
                // interpret l'item xml
                row = context.getLayoutInflater().inflate(R.layout.item_list_contact, null);
                viewHolder = new ViewHolder();
                viewHolder.relativeLayout = row.findViewById(R.id.relativeLayout);
                viewHolder.img = row.findViewById(R.id.img);
                viewHolder.date = row.findViewById(R.id.date);
                viewHolder.owner = row.findViewById(R.id.owner);
                viewHolder.text = row.findViewById(R.id.text);
                viewHolder.unread = row.findViewById(R.id.unread);
                row.setTag(viewHolder);
            } else {
                row = convertView;
                viewHolder = (ViewHolder) row.getTag();
            }
            
            if (liste != null && position < liste.size()) {
                final InsoliteContact contact = liste.get(position);
                if (contact != null) {
                    if (contact.getGender().equals("MOD")) {
                        viewHolder.img.setImageResource(R.drawable.momo_gender_w);
                    } else if (contact.getGender().equals("M")) {
                        viewHolder.img.setImageResource(R.drawable.momo_gender_m);
                    } else if (contact.getGender().equals("F")) {
                        viewHolder.img.setImageResource(R.drawable.momo_gender_f);
                    } else {
                        viewHolder.img.setImageResource(R.drawable.momo_gender_u);
                    }

                    if (contact.getIdUser() == selectedContactId) {
                        viewHolder.relativeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.menu));
                        viewHolder.owner.setTextColor(Color.WHITE);
                        viewHolder.date.setTextColor(Color.WHITE);
                        viewHolder.text.setTextColor(Color.WHITE);
                    } else {
                        viewHolder.owner.setTextColor(ContextCompat.getColorStateList(context, R.color.blue_to_white));
                        viewHolder.date.setTextColor(ContextCompat.getColorStateList(context, R.color.gray_to_white));
                        viewHolder.text.setTextColor(ContextCompat.getColorStateList(context, R.color.black_to_white));
                        viewHolder.relativeLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.list_wall_background));
                    }
                    viewHolder.owner.setText(ArabicUtilities.reshapeSentence(contact.getFullName()));
                    viewHolder.date.setText(Model.getModel().getDisplayDate(contact.getDate()));

                    if ("TXT".equals(contact.getType())) {
                        viewHolder.text.setText(ArabicUtilities.reshapeSentence(contact.getText()));
                    } else if ("IMG".equals(contact.getType())) {
                        viewHolder.text.setText(R.string.image);
                    } else {
                        viewHolder.text.setText(R.string.unknown);
                    }

                    if (contact.getUnread() > 0) {
                        viewHolder.unread.setVisibility(View.VISIBLE);
                        viewHolder.unread.setText("" + contact.getUnread());
                    } else {
                        viewHolder.unread.setVisibility(View.GONE);
                    }
                }
            }

            return row;
        }
    }

}

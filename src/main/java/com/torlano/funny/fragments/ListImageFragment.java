/*
 * Shows a scrolling collection of images, either for one category (when the CATEGO argument is
 * set) or the followed images, and opens a pager, member or comments screen when an item is
 * tapped. onCreate fills arrayListImage from the model's cache. onCreateView wires the views,
 * adapters and click handlers, then asks the server for a fresh list when the cache is empty or
 * old; on success each callback replaces arrayListImage and calls updateListImage. All three
 * adapters read that same field, so swapping the reference and notifying the visible adapter is
 * how new data reaches the screen. On phones the bar's right button cycles between a large list, a
 * compact list and a grid, and the choice is saved; tablets always use the grid. For the followed
 * list, a receiver for G.BROADCAST_LOGIN_LOGOUT is registered in onCreateView and unregistered in
 * onDestroy.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.model.G;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.objects.InsoliteImage;
import com.torlano.funny.tools.ImageLoader;
import com.torlano.funny.tools.InsoliteRateBar;

import java.util.ArrayList;

public class ListImageFragment extends ParentFragment {

	/**
	 * Created lazily by whichever adapter's getView runs first, then shared by all three adapters.
	 */
	private ImageLoader imageLoader;
	/**
	 * The one list behind every adapter. It is never null after onCreate, because a null cache
	 * result is replaced by an empty list. Network callbacks replace the reference rather than
	 * changing its contents.
	 */
	private ArrayList<InsoliteImage> arrayListImage;
	/**
	 * Screen density from getDensity. It converts between pixels and dp in the column math, and a
	 * value above 1 selects the higher-resolution icon URL.
	 */
	private float density;
	/**
	 * Registered only for the followed-images view (catego null), and at most once per instance;
	 * onDestroy unregisters it.
	 */
	private BroadcastReceiver broadcastReceiverMe;
	public String catego, param; // on peut afficher non pas toutes les images
									// mais seulement une categorie

	private ListView listViewImage;
	/**
	 * Last measured size of imageLayout in pixels; imageWidth is the target cell width in dp.
	 */
	private int gridViewWidth, gridViewHeight, imageWidth;
	private LinearLayout imageLayout;
	private GridView gridViewImage;
	private TextView textViewNoImage;

	/**
	 * Current display mode, one of the three constants below. On phones it is read from shared
	 * preferences and written back on every toggle.
	 */
	private int mode;
	private final static int MODE_GRID = 1;
	private final static int MODE_LIST = 2;
	private final static int MODE_LARGE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density = getDensity();

		// Without arguments, catego and param both stay null, which selects the followed-images
		// list.
		if (getArguments() != null) {
			catego = getArguments().getString("CATEGO");
			param = getArguments().getString("PARAM");
		}
		

		// Cached data is shown at once; the network refresh in onCreateView may replace it later.
		if (catego != null)
			arrayListImage = model.getImagesFromCache(catego, param);
		else
			arrayListImage = model.getFollowedImagesFromCache();

		// The cache may return null; an empty list keeps the size() checks in onCreateView and
		// updateListImage working.
		if (arrayListImage == null)
			arrayListImage = new ArrayList<InsoliteImage>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.list_image_fragment,
				container, false);

		// Zeroed so that the first onGlobalLayout sees a size different from the stored one and
		// lays out the grid.
		gridViewWidth = 0;
		gridViewHeight = 0;
		if (onTablet)
			imageWidth = 160;
		else
			imageWidth = 90;

		// A temporary category object is built only to get the display name for the title bar.
		InsoliteCategory ic = new InsoliteCategory();
		ic.setCatego(catego);
		ic.setParam(param);
		if (catego != null)
			setBarTitle(ic.getDisplayName(getActivity()));
		else
			setBarTitle(getString(R.string.title_images));
		
		setBackImageView(R.drawable.drawable_back);

		// Tablets ignore the saved preference and always show the grid. On phones, a stored value
		// outside the three constants falls back to MODE_LARGE.
		if (onTablet)
			mode = MODE_GRID;
		else {
			mode = model.getUserNavigationModeFromSharedPreferences();
			if (mode != MODE_GRID && mode != MODE_LIST && mode != MODE_LARGE)
				mode = MODE_LARGE;
		}

		textViewNoImage = rootView.findViewById(R.id.noImage);
		// The list view is only looked up on phones, so listViewImage stays null on tablets; every
		// use of it below sits behind !onTablet.
		if (!onTablet) {
			listViewImage = rootView
					.findViewById(R.id.listImageListView);
			// Any mode other than MODE_LARGE gets the compact adapter. In MODE_GRID the list is
			// hidden anyway.
			listViewImage.setAdapter(mode == MODE_LARGE ? new ListImageAdapterLarge(
					getActivity()) : new ListImageAdapterListView(getActivity()));
		}

		gridViewImage = rootView
				.findViewById(R.id.listImageGridView);

		gridViewImage
				.setAdapter(new ListImageAdapterGrid(getActivity()));

		imageLayout = rootView.findViewById(R.id.imageLayout);
		// Runs on every layout pass. The early return limits the real work to changes in
		// imageLayout's measured size, such as the first layout or a resize.
		imageLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						if (gridViewWidth == imageLayout.getMeasuredWidth()
								&& gridViewHeight == imageLayout
										.getMeasuredHeight())
							return;

						gridViewWidth = imageLayout.getMeasuredWidth();
						gridViewHeight = imageLayout.getMeasuredHeight();

						// Worked example: 1080 px at density 3 is 360 dp; with 90 dp phone cells,
						// (360+10)/(90+10) = 3.7, so 3 columns, because n cells plus n-1 gaps of
						// 10 dp must fit. spacing then splits the leftover width into nbColumns+1
						// equal gaps and converts back to pixels: (360-270)/4 = 22.5 dp, times 3 =
						// 67 px after truncation.
						int nbColumns = (int) ((gridViewWidth / density + 10) / (imageWidth + 10)); // 10
																									// est
																									// la
																									// largeur
																									// de
																									// spacing
																									// initiale
						int spacing = (int) (((gridViewWidth / density - imageWidth
								* nbColumns) / (nbColumns + 1)) * density);

						// The same spacing is used between columns and rows, as the left margin
						// and as the top, right and bottom padding, giving nbColumns+1 equal gaps
						// across the width.
						gridViewImage.setNumColumns(nbColumns);
						gridViewImage.setHorizontalSpacing(spacing);
						gridViewImage.setVerticalSpacing(spacing);
						ViewGroup.MarginLayoutParams marge = (ViewGroup.MarginLayoutParams) gridViewImage
								.getLayoutParams();
						marge.setMargins(spacing, 0, 0, 0);

						// Setting the params again makes the changed left margin take effect in
						// the next layout.
						gridViewImage.setLayoutParams(marge);
						gridViewImage.setPadding(0, spacing, spacing, spacing);

						((BaseAdapter) gridViewImage.getAdapter())
								.notifyDataSetChanged();
					}

				});

		// A category list is fetched only when the cache is empty or old; otherwise the cached
		// list from onCreate stays as it is.
		if (catego != null)
		{
			if (arrayListImage.size() == 0 || model.isCacheImagesOld(catego, param)) 
			{
				model.apiListImages(catego, param,
						new Model.ListImagesOnCompletionListener() {
	
							@Override
							public void onCompletion(boolean ok,
									ArrayList<InsoliteImage> arrayList) {
								// The request finishes asynchronously. If the fragment was removed
								// in the meantime, the result is dropped instead of being applied
								// to a detached fragment.
								if (!isAdded())
									return;
	
								// A failed request or a null list leaves the previous cached or
								// empty list in place.
								if (ok && arrayList != null) {
									arrayListImage = arrayList;
	
									updateListImage();
								}
							}
						});
			}
		}
		else
		{
			// When model.me is null, the list is emptied without any request, which shows
			// textViewNoImage.
			if (model.me != null)
			{
				// Same refresh rule as for a category, but here the cached list is shown through
				// updateListImage when no fetch is needed.
				if (arrayListImage.size() == 0 || model.isCacheImagesOld()) 
				{
					model.apiListImagesFollowed(
						new Model.ListImagesOnCompletionListener() {
	
							@Override
							public void onCompletion(boolean ok,
									ArrayList<InsoliteImage> arrayList) {
								if (!isAdded())
									return;
	
								if (ok && arrayList != null) {
									arrayListImage = arrayList;
	
									updateListImage();
								}
							}
						});
				}
				else
					updateListImage();
			}
			else
			{
				arrayListImage = new ArrayList<InsoliteImage>();
				updateListImage();
			}
	
			// Guarded so that a repeated onCreateView on the same instance does not register a
			// second receiver.
			if (broadcastReceiverMe == null) {
				broadcastReceiverMe = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(G.BROADCAST_LOGIN_LOGOUT)) {
							// A category list must never be replaced by followed images, whatever
							// the broadcast.
							if (catego != null)
								return;
	
							// model.me null: clear the list at once, without a request.
							if (model.me == null) {
								arrayListImage = new ArrayList<InsoliteImage>();
								updateListImage();
							} else {
								// Shows the cache at once, then refreshes from the server.
								// getFollowedImagesFromCache may return null here; as in
								// onCreate, null is replaced by an empty list.
								arrayListImage = model.getFollowedImagesFromCache();
								if (arrayListImage == null)
									arrayListImage = new ArrayList<InsoliteImage>();
								updateListImage();
								model.apiListImagesFollowed(
										new Model.ListImagesOnCompletionListener() {
	
											@Override
											public void onCompletion(boolean ok,
													ArrayList<InsoliteImage> arrayList) {
												if (!isAdded())
													return;
	
												if (ok && arrayList != null) {
													arrayListImage = arrayList;
	
													updateListImage();
												}
											}
										});
							}
						}
					}
				};
	
				IntentFilter filter = new IntentFilter();
				filter.addAction(G.BROADCAST_LOGIN_LOGOUT);
				// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent by this app.
				ContextCompat.registerReceiver(getActivity(), broadcastReceiverMe, filter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}

		// On tablets, a grid tap adds a PagerFragment inside MainActivity instead of starting
		// GenericActivity.
		if (onTablet) {
			getBackImageView().setVisibility(View.VISIBLE);

			gridViewImage = rootView.findViewById(R.id.listImageGridView);
			gridViewImage
					.setAdapter(new ListImageAdapterGrid(getActivity()));
	
			gridViewImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int indexImage,
						long id) {
					PagerFragment fragment = new PagerFragment();
	
					// The pager gets the tapped position and the same list reference, so it opens
					// on that image and can move through the rest.
					fragment.indexImage = indexImage;
					fragment.arrayListImages = arrayListImage;
								
					((MainActivity) getActivity()).ajouterFragmentMobile(fragment);	
				}
			});
	
			((BaseAdapter) gridViewImage.getAdapter()).notifyDataSetChanged();
			
			// onStart pairs this with requestAdMob, also only on tablets.
			resumeAdMobInView(rootView);
			
		} else {
			// Phone path: the right bar icon shows the next mode, and only the view for the
			// current mode is visible.
			setRightImage();

			if (mode == MODE_GRID) {
				gridViewImage.setVisibility(View.VISIBLE);
				listViewImage.setVisibility(View.GONE);
			} else {
				listViewImage.setVisibility(View.VISIBLE);
				gridViewImage.setVisibility(View.GONE);
			}
			
			setOnRightClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Each tap cycles LARGE, then LIST, then GRID, then back to LARGE. Only the
					// two list modes swap adapters, because they share listViewImage; GRID just
					// shows the grid, whose adapter stays the same.
					if (mode == MODE_LARGE) {
						mode = MODE_LIST;
						listViewImage.setAdapter(new ListImageAdapterListView(getActivity()));	
						
					} else if (mode == MODE_LIST) {
						mode = MODE_GRID;
					} else {
						mode = MODE_LARGE;
						listViewImage.setAdapter(new ListImageAdapterLarge(getActivity()));	
					}
					
					// Saved at once, so the next fragment on a phone opens in the chosen mode.
					model.saveUserNavigationModeToSharedPreferences(mode);
					setRightImage();
					// updateListImage switches which view is visible and notifies its adapter,
					// including the empty case.
					updateListImage();
				}
			});
			
			listViewImage
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							// In MODE_LARGE, row taps do nothing here because each large row
							// handles taps on its own blocks in ListImageAdapterLarge.getView.
							// Only the compact list opens the pager from a row tap.
							if (mode == MODE_LIST) {
								// The pager runs inside GenericActivity, which receives the
								// fragment class name, the start index and the whole list as
								// parcelables.
								Intent intent = new Intent(getActivity(),
										GenericActivity.class);
								Bundle extras = null;
								extras = new Bundle();
								extras.putString("CLASS", PagerFragment.class.getName());
								extras.putInt("INDEX_IMAGE", position);
								extras.putParcelableArrayList("LIST_IMAGE", arrayListImage);
								intent.putExtras(extras);
								startActivity(intent);
								getActivity().overridePendingTransition(
										R.anim.slide_in_right,
										R.anim.slide_out_left);
							}
						}
					});
			
			gridViewImage
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							// Same pager launch as a tap on a compact-list row.
							Intent intent = new Intent(getActivity(),
									GenericActivity.class);
							Bundle extras = null;
							extras = new Bundle();
							extras.putString("CLASS", PagerFragment.class.getName());
							extras.putInt("INDEX_IMAGE", position);
							extras.putParcelableArrayList("LIST_IMAGE", arrayListImage);
							intent.putExtras(extras);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_right,	R.anim.slide_out_left);							
						}
					});
		}

		return rootView;
	}
	
	/**
	 * The icon names the mode the next tap switches to: icon_list in LARGE, icon_grille in LIST,
	 * icon_large in GRID.
	 */
	private void setRightImage()
	{
		if (mode == MODE_LARGE)
			setRightImageResource(R.drawable.icon_list);
		else if (mode == MODE_LIST)
			setRightImageResource(R.drawable.icon_grille);
		else
			setRightImageResource(R.drawable.icon_large);
	}
	
	/**
	 * Single place that keeps visibility in line with arrayListImage and mode. An empty list shows
	 * textViewNoImage and hides the collections; otherwise only the view for the current mode is
	 * shown, and its adapter is notified to re-read the list. arrayListImage must be set, and
	 * non-null, before the call.
	 */
	private void updateListImage() {
		if (!onTablet) {
			if (arrayListImage.size() == 0) {

				textViewNoImage.setVisibility(View.VISIBLE);
				listViewImage.setVisibility(View.GONE);
				gridViewImage.setVisibility(View.GONE);
			} else {
				textViewNoImage.setVisibility(View.GONE);

				if (mode == MODE_GRID) {
					listViewImage.setVisibility(View.GONE);
					gridViewImage.setVisibility(View.VISIBLE);

					((BaseAdapter) gridViewImage.getAdapter())
							.notifyDataSetChanged();
				} else {
					listViewImage.setVisibility(View.VISIBLE);
					gridViewImage.setVisibility(View.GONE);

					((BaseAdapter) listViewImage.getAdapter())
							.notifyDataSetChanged();
				}
			}
		} else {
			if (arrayListImage.size() == 0) {
				textViewNoImage.setVisibility(View.VISIBLE);
				gridViewImage.setVisibility(View.GONE);
			} else {
				textViewNoImage.setVisibility(View.GONE);
				gridViewImage.setVisibility(View.VISIBLE);

				((BaseAdapter) gridViewImage.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Only tablets request an ad from this fragment.
		if (onTablet)			
			requestAdMob();						
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreateView. The null check covers category lists,
		// which never register a receiver.
		if (broadcastReceiverMe != null) {
			getActivity().unregisterReceiver(broadcastReceiverMe);
			broadcastReceiverMe = null;
		}

		super.onDestroy();
	}

	/**
	 * Compact list row: date, owner, counters, rating bar and small thumbnail. getCount, getItem
	 * and getItemId read arrayListImage at call time, so replacing the field and calling
	 * notifyDataSetChanged is enough to show new data.
	 */
	private class ListImageAdapterListView extends BaseAdapter {
		private final Activity context;

		ListImageAdapterListView(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (arrayListImage != null)
				return arrayListImage.size();

			return 0;
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position returns null instead of throwing; getItemId returns 0 in
			// the same case.
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position);

			return null;
		}

		@Override
		public long getItemId(int position) {
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position).getId();

			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			// View-holder pattern: findViewById runs only when a row is first inflated, and
			// recycled rows reuse the holder stored in the tag.
			if (view == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				view = inflater.inflate(R.layout.item_listview_image,
						null);
				holder = new ViewHolder();

				holder.image = view.findViewById(R.id.img);
				holder.date = view.findViewById(R.id.date);
				holder.owner = view.findViewById(R.id.owner);
				holder.nbComments = view
						.findViewById(R.id.nbComments);
				holder.nbLikes = view.findViewById(R.id.nbLikes);
				holder.nbDislikes = view
						.findViewById(R.id.nbDislikes);
				holder.like = view.findViewById(R.id.like);
				holder.dislike = view.findViewById(R.id.dislike);
				holder.cloud = view.findViewById(R.id.cloud);
				holder.rateBar = view.findViewById(R.id.rate_bar);
				holder.badge_star = view.findViewById(R.id.badge_star);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// No bounds check here, unlike getItem: the list only asks for positions below
			// getCount.
			final InsoliteImage image = arrayListImage.get(position);

			holder.date.setText(model.getDisplayDate(image.getDateToDisplay()));
			holder.owner.setText(image.getUserName());

			// Concatenation turns the int counters into text. The colours below highlight non-zero
			// counts and grey out zeros.
			holder.nbComments.setText("" + image.getNbComments());
			holder.nbLikes.setText("" + image.getNbLikes());
			holder.nbDislikes.setText("" + image.getNbDislikes());

			holder.nbComments
					.setTextColor(image.getNbComments() > 0 ? ContextCompat.getColor(getContext(), R.color.menu) : Color.LTGRAY);
			holder.nbLikes
					.setTextColor(image.getNbLikes() > 0 ? 0xff00cc00
							: Color.LTGRAY);

			holder.nbDislikes
					.setTextColor(image.getNbDislikes() > 0 ? Color.RED
							: Color.LTGRAY);

			// With no votes the bar is grey at 0%, which also avoids dividing by zero. Otherwise
			// the percent is the share of likes: 3 likes and 1 dislike give 300/4 = 75.
			if (image.getNbLikes() + image.getNbDislikes() == 0) {
				holder.rateBar.setRightColor(Color.LTGRAY);
				holder.rateBar.setPercent(0);
			} else {
				holder.rateBar.setLeftColor(0xff00cc00);
				holder.rateBar.setRightColor(Color.RED);
				holder.rateBar.setPercent(image.getNbLikes()*100f/(image.getNbLikes() + image.getNbDislikes()));
			}
			
			holder.badge_star.setVisibility(image.isPublished() ?  View.VISIBLE : View.GONE);
			
			// Clearing the bitmap first stops a recycled row from showing the previous image while
			// the new one loads. An empty file name leaves the image blank.
			holder.image.setImageBitmap(null);
			if (imageLoader == null)
				imageLoader = new ImageLoader(getActivity());

			// The icon URL depends on whether this is a tablet and whether density is above 1.
			if (image.getFileName().length()>0)
				imageLoader.DisplayImage(model.getIconURLFromFileName(image.getFileName(), onTablet, density>1), holder.image, false, null);

			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Declares that the getItemId values keep identifying the same images across data
			// changes.
			return true;
		}
		private class ViewHolder {
			ImageView image;
			TextView date;
			TextView owner;
			TextView nbComments;
			TextView nbLikes;
			TextView nbDislikes;
			ImageView like;
			ImageView dislike;
			ImageView cloud;
			InsoliteRateBar rateBar;
			ImageView badge_star;
		}
	}
	
	/**
	 * Large card row with a full image and three tappable blocks. bloc1 opens the pager at this
	 * position, bloc2 opens the owner's MemberFragment, and bloc3 opens the comments for the
	 * image.
	 */
	private class ListImageAdapterLarge extends BaseAdapter {
		private final Activity context;
		
		ListImageAdapterLarge(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (arrayListImage != null)
				return arrayListImage.size();
			
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position);
			
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position).getId();
			
			return 0;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				view = inflater.inflate(R.layout.item_listview_image_large, null);
				holder = new ViewHolder();
				
				holder.image = view.findViewById(R.id.img);
				holder.date = view.findViewById(R.id.date);
				holder.owner = view.findViewById(R.id.owner);
				holder.nbComments = view.findViewById(R.id.nbComments);
				holder.nbLikes = view.findViewById(R.id.nbLikes);
				holder.nbDislikes = view.findViewById(R.id.nbDislikes);
				holder.like = view.findViewById(R.id.like);
				holder.dislike = view.findViewById(R.id.dislike);
				holder.cloud = view.findViewById(R.id.cloud);
				holder.bloc1 = view.findViewById(R.id.bloc1);
				holder.bloc2 = view.findViewById(R.id.bloc2);
				holder.bloc3 = view.findViewById(R.id.bloc3);
				holder.userArrow = view.findViewById(R.id.userArrow);
				holder.userFrame = view.findViewById(R.id.userFrame);
				holder.rateBar = view.findViewById(R.id.rate_bar);
				holder.badge_star = view.findViewById(R.id.badge_star);
				
				view.setTag(holder);
			} 
			else
				holder = (ViewHolder) view.getTag();
			
			final InsoliteImage image = arrayListImage.get(position);		
			
			holder.date.setText(model.getDisplayDate(image.getDateToDisplay()));
			holder.owner.setText(image.getUserName());
			
			holder.nbComments.setText("" + image.getNbComments());
			holder.nbLikes.setText("" + image.getNbLikes());
			holder.nbDislikes.setText("" + image.getNbDislikes());
			
			holder.nbComments.setTextColor(image.getNbComments() > 0 ? ContextCompat.getColor(getContext(), R.color.menu) : Color.LTGRAY);
			holder.nbLikes.setTextColor(image.getNbLikes() > 0 ? 0xff00cc00	: Color.LTGRAY);
			holder.nbDislikes.setTextColor(image.getNbDislikes() > 0 ? Color.RED : Color.LTGRAY);
			
			if (image.getNbLikes() + image.getNbDislikes() == 0) {
				holder.rateBar.setRightColor(Color.LTGRAY);
				holder.rateBar.setPercent(0);
			}
			else {
				holder.rateBar.setLeftColor(0xff00cc00);
				holder.rateBar.setRightColor(Color.RED);
				holder.rateBar.setPercent(image.getNbLikes() * 100f/(image.getNbLikes() + image.getNbDislikes()));
			}
			
			holder.badge_star.setVisibility(image.isPublished() ? View.VISIBLE : View.GONE);
			
			holder.image.setImageBitmap(null);
			if (imageLoader == null)
				imageLoader = new ImageLoader(getActivity());
			
			// Unlike the compact list and the grid, this row loads the URL from getImageURL rather
			// than the icon URL.
			if (image.getFileName().length()>0)
				imageLoader.DisplayImage(model.getImageURL(image), holder.image, false, null);
			
			// Listeners are set again on every getView because rows are recycled. Each new
			// listener captures the current position and replaces the one from the row's previous
			// use.
			holder.bloc1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), GenericActivity.class);
					Bundle extras = null;
					extras = new Bundle();
					extras.putString("CLASS", PagerFragment.class.getName());
					extras.putInt("INDEX_IMAGE", position);
					extras.putParcelableArrayList("LIST_IMAGE", arrayListImage);
					intent.putExtras(extras);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);							
				}
			});

			// A user id of 0 hides the owner arrow and frame and removes bloc2's listener, so a
			// recycled row keeps no link to an earlier owner.
			if (image.getUserId() != 0)
			{
				holder.bloc2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), GenericActivity.class);
						Bundle extras = null;
						extras = new Bundle();
						extras.putBoolean("comeFromMessages", false);
						extras.putInt("userId", image.getUserId());
						extras.putString("userName", image.getUserName());
						extras.putString("userGender", "");
						extras.putString("CLASS", MemberFragment.class.getName());
						intent.putExtras(extras);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);							
					}
				});

				holder.userArrow.setVisibility(View.VISIBLE);
				holder.userFrame.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.bloc2.setOnClickListener(null);

				holder.userArrow.setVisibility(View.GONE);
				holder.userFrame.setVisibility(View.GONE);
			}
			holder.bloc3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Read again from arrayListImage when tapped, rather than using the image
					// captured at bind time.
					final InsoliteImage image = arrayListImage.get(position);

					Intent intent = new Intent(getActivity(), GenericActivity.class);
					Bundle extras = null;
					extras = new Bundle();
					extras.putString("CLASS", CommentsFragment.class.getName());
					// CommentsFragment gets the single image as a Serializable extra, whereas the
					// pager gets the whole list.
					extras.putSerializable("INSOLITE_IMAGE", image);
					intent.putExtras(extras);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);							
				}
			});
			
			return view;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		private class ViewHolder {
			ImageView image;
			TextView date;
			TextView owner;
			TextView nbComments;
			TextView nbLikes;
			TextView nbDislikes;
			ImageView like;
			ImageView dislike;
			ImageView cloud;
			InsoliteRateBar rateBar;
			RelativeLayout bloc1;
			RelativeLayout bloc2;
			RelativeLayout bloc3;
			TextView userArrow;
			FrameLayout userFrame;
			ImageView badge_star;
		}
	}

	/**
	 * Grid cell: a thumbnail with overlay counters, where each counter and its icon appear only
	 * when non-zero.
	 */
	private class ListImageAdapterGrid extends BaseAdapter {
		private final Activity context;

		ListImageAdapterGrid(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (arrayListImage != null)
				return arrayListImage.size();

			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position);

			return null;
		}

		@Override
		public long getItemId(int position) {
			if (arrayListImage != null && position < arrayListImage.size())
				return arrayListImage.get(position).getId();

			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				view = inflater.inflate(R.layout.item_gridview_image,
						null);
				holder = new ViewHolder();

				holder.image = view.findViewById(R.id.img);
				holder.nbComments = view
						.findViewById(R.id.nbComments);
				holder.nbLikes = view.findViewById(R.id.nbLikes);
				holder.nbDislikes = view
						.findViewById(R.id.nbDislikes);
				holder.like = view.findViewById(R.id.like);
				holder.dislike = view.findViewById(R.id.dislike);
				holder.cloud = view.findViewById(R.id.cloud);
				holder.back_cell = view.findViewById(R.id.back_cell);
				holder.back_cell_top = view.findViewById(R.id.back_cell_top);
				holder.badge_star = view.findViewById(R.id.badge_star);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final InsoliteImage image = arrayListImage.get(position);

			// back_cell is shown when there are comments or likes, and back_cell_top when there
			// are dislikes. For example, 0 comments, 2 likes and 0 dislikes show back_cell only.
			if (image.getNbComments() == 0 && image.getNbLikes() == 0)
			{
				holder.back_cell.setVisibility(View.GONE);
			}
			else
				holder.back_cell.setVisibility(View.VISIBLE);
			
			if (image.getNbDislikes() == 0)
			{
				holder.back_cell_top.setVisibility(View.GONE);
			}
			else
				holder.back_cell_top.setVisibility(View.VISIBLE);
			
			// Each branch sets visibility both ways because cells are recycled; setting only one
			// way would leave a stale counter from the previous image.
			if (image.getNbComments() == 0) {
				holder.cloud.setVisibility(View.GONE);
				holder.nbComments.setVisibility(View.GONE);
			} else {
				holder.cloud.setVisibility(View.VISIBLE);
				holder.nbComments.setVisibility(View.VISIBLE);
				holder.nbComments.setText("" + image.getNbComments());
			}

			if (image.getNbLikes() == 0) {
				holder.like.setVisibility(View.GONE);
				holder.nbLikes.setVisibility(View.GONE);
			} else {
				holder.like.setVisibility(View.VISIBLE);
				holder.nbLikes.setVisibility(View.VISIBLE);
				holder.nbLikes.setText("" + image.getNbLikes());
			}

			if (image.getNbDislikes() == 0) {
				holder.dislike.setVisibility(View.GONE);
				holder.nbDislikes.setVisibility(View.GONE);
			} else {
				holder.dislike.setVisibility(View.VISIBLE);
				holder.nbDislikes.setVisibility(View.VISIBLE);
				holder.nbDislikes.setText("" + image.getNbDislikes());
			}

			holder.badge_star.setVisibility(image.isPublished() ?  View.VISIBLE : View.GONE);
			
			holder.image.setImageBitmap(null);
			if (imageLoader == null)
				imageLoader = new ImageLoader(getActivity());

			if (image.getFileName().length()>0)
				imageLoader.DisplayImage(model.getIconURLFromFileName(image.getFileName(), onTablet, density>1), holder.image, false, null);

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		private class ViewHolder {
			ImageView image;
			TextView nbComments;
			TextView nbLikes;
			TextView nbDislikes;
			ImageView like;
			ImageView dislike;
			ImageView cloud;
			ImageView back_cell;
			ImageView back_cell_top;
			ImageView badge_star;
		}
	}
}

/*
 * Shows the list of image categories and opens the images of the one the user taps. It starts from
 * the model's cached categories and, in onStart, refreshes them from the API when the model
 * reports the cache as old; the new list is sorted and pushed to whichever adapter is live. Phones
 * get a ListView whose taps launch GenericActivity with the image-list fragment class in the
 * intent. Tablets get a GridView, sized from the measured container whenever its size changes,
 * whose taps hand a ListImageFragment to MainActivity.
 */
package com.torlano.funny.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.funny.R;
import com.torlano.funny.activities.GenericActivity;
import com.torlano.funny.activities.MainActivity;
import com.torlano.funny.model.Model;
import com.torlano.funny.objects.InsoliteCategory;
import com.torlano.funny.tools.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

public class ListCategoriesFragment extends ParentFragment {
	private ListView	listViewCategorie;
	private GridView	gridViewCategorie;
	
	/**
	 * Never null after onCreate; the adapter and both click handlers index into it by position, so
	 * it must stay in the same order as the rows on screen.
	 */
	private ArrayList<InsoliteCategory>	arrayListeCategories;
	private ImageLoader 				imageLoader;
	
	private LinearLayout categorieLayout;	
	/**
	 * Tile width in density-independent units; the grid layout compares it with the container
	 * width after dividing that width by density.
	 */
	private int imageWidth = 180;
	private float density;
	/**
	 * Last container size the grid was laid out for, in pixels; used to detect a real size change.
	 */
	private int gridViewWidth;
	private int gridViewHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    density = getDensity();
		arrayListeCategories = model.getCategoriesFromCache();
		
		// The cache can return null, so fall back to an empty list so getCount and the click
		// handlers never hit null.
		if (arrayListeCategories == null)
			arrayListeCategories = new ArrayList<InsoliteCategory>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView( inflater, container, savedInstanceState);
		
		// Reset on each view creation so the first layout pass of a new view always recomputes the
		// grid.
		gridViewWidth = 0;
		gridViewHeight = 0;
		
		View view = inflater.inflate(R.layout.list_categories_fragment, container, false);
		setBarTitle( getActivity().getString(R.string.list_images));
		
		if (!onTablet){
			setBackImageView(R.drawable.drawable_back);		
			listViewCategorie = view.findViewById(R.id.listViewCat);
			listViewCategorie.setAdapter(new ListCategoriesAdapter(getActivity()));
		
			listViewCategorie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Reads the field at click time, so after a refresh replaces the list the tap
					// still matches the refreshed rows.
					InsoliteCategory insoliteCategory = arrayListeCategories.get(position);
					Intent intentListeImages = new Intent(getActivity(),GenericActivity.class);
					intentListeImages.putExtra("CLASS", ListImageFragment.class.getName());
					intentListeImages.putExtra("CATEGO", insoliteCategory.getCatego());
					intentListeImages.putExtra("PARAM", insoliteCategory.getParam());
					startActivity(intentListeImages);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		else {		
			getBackImageView().setVisibility(View.GONE);		
			gridViewCategorie = view.findViewById(R.id.gridViewCat);
			gridViewCategorie.setAdapter(new ListCategoriesAdapter(getActivity()));
			categorieLayout = view.findViewById(R.id.categorieLayout);
		
			ViewTreeObserver vto = categorieLayout.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() {						
					// onGlobalLayout runs on every layout pass, and setLayoutParams below asks for
					// another pass, so work is only done when the measured size actually changed;
					// without this check the grid would be re-laid out again and again.
					if( (gridViewWidth != categorieLayout.getMeasuredWidth()) ||
						(gridViewHeight != categorieLayout.getMeasuredHeight()) )
					{
						gridViewWidth = categorieLayout.getMeasuredWidth();						
						gridViewHeight = categorieLayout.getMeasuredHeight();
						
						// Columns = (width in dp - 8) / (tile + 8), truncated. Example: 1600 px at
						// density 2 is 800 dp; (800 - 8) / 188 = 4.2, so 4 columns.
						int columNumb = (int)(((gridViewWidth / density) - (8) ) / (imageWidth + 8 ));
						// Leftover width split into columnNumb + 1 equal gaps, then converted back
						// to pixels: (800 - 4 * 180) / 5 = 16 dp, times 2 = 32 px.
						int horizontalSpacing = (int)(( ( (gridViewWidth / density) - (imageWidth * columNumb)   ) / (columNumb + 1)) * density);						
						gridViewCategorie.setNumColumns(columNumb);						
						gridViewCategorie.setHorizontalSpacing(horizontalSpacing);
						gridViewCategorie.setVerticalSpacing(horizontalSpacing);
						
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gridViewCategorie.getLayoutParams();
						// The left gap comes from the margin and the top, right and bottom gaps
						// from the padding below, so all edges match the spacing between tiles.
						params.setMargins(horizontalSpacing, 0, 0, 0); //substitute parameters for left, top, right, bottom
						gridViewCategorie.setLayoutParams(params);
						
						gridViewCategorie.setPadding( 0, horizontalSpacing, horizontalSpacing, horizontalSpacing); //substitute parameters for left, top, right, bottom

						((BaseAdapter)gridViewCategorie.getAdapter()).notifyDataSetChanged();
					}						
				} 
			});
			
			gridViewCategorie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// On tablets the image list is shown inside MainActivity rather than in a new
					// activity, so the fragment gets its category fields set directly instead of
					// intent extras.
					InsoliteCategory insoliteCategory = arrayListeCategories.get(position);					
					ListImageFragment listImageFragment = new ListImageFragment();
					listImageFragment.catego = insoliteCategory.getCatego();
					listImageFragment.param = insoliteCategory.getParam();
					((MainActivity) getActivity()).ajouterFragmentMobile( listImageFragment);
				}
			});
		}
		
		if (onTablet)
			resumeAdMobInView(view);
		
		return view;
	}

	
	@Override
	public void onStart() {
		super.onStart();
				
		// Only goes to the network when the model says the cached categories are old; otherwise
		// the cached list loaded in onCreate stays.
		if (model.isCacheCategoriesOld()){
			model.apiListCategories(new Model.ListCategoriesOnCompletionListener() {	
				@Override
				public void onCompletion(boolean result, ArrayList<InsoliteCategory> arrayListeCategories) {
					// The callback can arrive after the fragment is detached; isAdded stops it
					// from touching views that no longer exist.
					if ( (isAdded()) && (result)) {
						
						if (arrayListeCategories != null){
							// The callback parameter shadows the field, hence the explicit outer
							// reference.
							ListCategoriesFragment.this.arrayListeCategories = arrayListeCategories;
							Collections.sort(ListCategoriesFragment.this.arrayListeCategories);
						
							if (!onTablet)
								((BaseAdapter)listViewCategorie.getAdapter()).notifyDataSetChanged();
							else 
								((BaseAdapter)gridViewCategorie.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			});
		}

		if (onTablet)
			requestAdMob();		
	}
	
	
	@Override
	public void onDestroy() {		
		super.onDestroy();		
	}

	//////////////////////////////////////////////// ADAPTER ///////////////////////////////////////////
	private class ListCategoriesAdapter extends BaseAdapter {		
		private final Activity context;
		
		ListCategoriesAdapter(Activity context) {
            this.context = context;   
    	}
		
		@Override
		public int getCount() {
			// Returns 0 when the list is null rather than failing.
			int result = 0;
			
			if (arrayListeCategories !=  null)
				result = arrayListeCategories.size();
			
			return result;             
		}
		
		@Override
		public Object getItem(int position) {		         		
			return arrayListeCategories.get(position);   
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {			
			ViewHolder holder;
						
			if (view == null) {				
	            LayoutInflater inflater = context.getLayoutInflater();
				view = inflater.inflate( R.layout.item_categorie, null);
				holder = new ViewHolder();				
				holder.titre = view.findViewById( R.id.titre);
				holder.sousTitre = view.findViewById( R.id.sousTitre);
				holder.image = view.findViewById( R.id.img);
				view.setTag( holder);
			}
			else				
				holder = (ViewHolder) view.getTag();

			// Rows are recycled, so every field is set again here; clearing the bitmap first keeps
			// the previous category's icon from showing while the new one loads.
			final InsoliteCategory insoliteCategory = arrayListeCategories.get(position);			
			holder.titre.setText( insoliteCategory.getDisplayName(context));
			holder.sousTitre.setText( insoliteCategory.getDisplayNbImages(context));
			holder.image.setImageBitmap(null);
			
			// The category with code "rand" uses a bundled drawable instead of a downloaded icon.
			if (insoliteCategory.getCatego().equals("rand"))
				holder.image.setImageResource(R.drawable.random);
			else{
				// One ImageLoader is created on first use and shared by all rows.
				if (imageLoader == null)
					imageLoader = new ImageLoader( getActivity());
				
				// Rows whose category has an empty file name keep the cleared image; the URL
				// depends on tablet mode and on whether density is above 1.
				if (insoliteCategory.getFileName().length() > 0)
					imageLoader.DisplayImage(model.getIconURLFromFileName( insoliteCategory.getFileName(), onTablet, getDensity() > 1), holder.image, false, null);
			}	
		    return view;
		}
		
		/**
		 * Caches the row's child views in the view tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView titre;
			TextView sousTitre;
			ImageView image;
		}
	}
}

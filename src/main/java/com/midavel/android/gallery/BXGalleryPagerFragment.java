/*
 * Shows an array of photos as swipeable full-screen pages and lets the user jump to one through a
 * grid. The photos come from the fragment arguments under "PHOTOS_BUNDLE". Each page is a drawee
 * view built on demand from the photo's completed URL. onViewCreated puts a header button on this
 * fragment's page that calls showGrid. showGrid hands the same array and the pager's size to a
 * grid fragment, and moves the pager to whatever position the grid reports.
 */
package com.midavel.android.gallery;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.googlecode.totallylazy.Option;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;

import java.util.Collections;

/**
 * Shows the photos of the "PHOTOS_BUNDLE" argument one at a time, swiped through. The header
 * button opens them all in a BXGalleryRecyclerFragment grid, and the photo tapped there shows here.
 */
public class BXGalleryPagerFragment extends BXFragment {
	private ViewPager pager;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Photo[] photos = (Photo[]) getArguments().getParcelableArray("PHOTOS_BUNDLE");
		pager = new ViewPager(inflater.getContext());
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.length;
			}

			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
				// Each page's key object is the view itself, as instantiateItem returns it.
				return view == object;
			}

			@NonNull
			@Override
			public Object instantiateItem(@NonNull ViewGroup container, int position) {
				SimpleDraweeView draweeView = new SimpleDraweeView(container.getContext());
				draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
				// getUrlFinalizedPhoto rewrites this photo's own fields in the shared array before
				// its URL is read.
				draweeView.setImageURI(photos[position].getUrlFinalizedPhoto().url);
				container.addView(draweeView);
				return draweeView;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
				// Pages leaving the pager's kept range are removed here, and instantiateItem
				// builds them again when they are needed.
				container.removeView((View) object);
			}
		});
		return pager;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppActivity activity = (AppActivity) getActivity();
		ButtonSetting setting = new ButtonSetting();
		setting.format = ButtonSetting.Format.WIDE;
		setting.text = getString(R.string.gallery_all_photos);
		ActionBarButton gridButton = new CustomButtonFactory(activity).getButtonFromSettings(setting);
		gridButton.onButtonClicked().subscribe(v -> showGrid());
		// Every page the current-level navigator finds for this fragment gets the grid button as
		// its only right button.
		for (Page page : activity.getNavigator("LEVEL_CURRENT").findPage(Page.class, this)) {
			page.setRightButton(Option.some(Collections.singletonList(gridButton)));
		}
	}

	private void showGrid() {
		BXGalleryRecyclerFragment grid = new BXGalleryRecyclerFragment();
		Bundle args = new Bundle();
		args.putParcelableArray("PHOTOS_BUNDLE", getArguments().getParcelableArray("PHOTOS_BUNDLE"));
		// The pager's current size is passed to the grid as its screen size.
		args.putInt("SCREEN_HEIGHT", pager.getHeight());
		args.putInt("SCREEN_WIDTH", pager.getWidth());
		grid.setArguments(args);
		grid.setListener(new BXGalleryRecyclerFragment.RecyclerGalleryListener() {
			@Override
			public void onGalleryItemSelected(int position) {
				// Passing false jumps straight to the chosen page without the scroll animation.
				pager.setCurrentItem(position, false);
			}

			@Override
			public void onClose() {
				// The pager stays under the grid: nothing to restore.
			}
		});
		AppActivity activity = (AppActivity) getActivity();
		activity.getNavigator("LEVEL_CURRENT").addPage(new Page(activity, grid, "LEVEL_CURRENT"));
	}

	/**
	 * A photo's URL and its preview's (empty when it has none), whole or a path on the portal. The
	 * grid keeps the size it showed the photo at.
	 */
	public static class Photo implements Parcelable {
		/**
		 * recycleWidth and recycleHeight stay 0 until they are set, and they travel with the photo
		 * through the parcel.
		 */
		public String url;
		public String preview;
		public int recycleWidth;
		public int recycleHeight;

		public Photo(String url, String preview) {
			this.url = url;
			this.preview = preview;
		}

		/**
		 * This photo, its URLs made whole.
		 */
		public Photo getUrlFinalizedPhoto() {
			url = UrlRecognizer.getFinalURL(url);
			// An empty preview stays empty instead of being resolved against the server.
			if (!preview.isEmpty()) {
				preview = UrlRecognizer.getFinalURL(preview);
			}
			return this;
		}

		@Override
		public int describeContents() {
			// Returns 0 because the parcel holds no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match createFromParcel's read order.
			dest.writeString(url);
			dest.writeString(preview);
			dest.writeInt(recycleWidth);
			dest.writeInt(recycleHeight);
		}

		public static final Creator<Photo> CREATOR = new Creator<Photo>() {
			@Override
			public Photo createFromParcel(Parcel source) {
				// Java evaluates the arguments left to right, so the first string read becomes url
				// and the second becomes preview.
				Photo photo = new Photo(source.readString(), source.readString());
				photo.recycleWidth = source.readInt();
				photo.recycleHeight = source.readInt();
				return photo;
			}

			@Override
			public Photo[] newArray(int size) {
				return new Photo[size];
			}
		};
	}
}

/*
 * Shows an array of gallery photos, passed in the fragment arguments, as a two-column vertical
 * staggered grid whose images load through Fresco. onViewCreated reads the photos and the screen
 * size, picks a decode size of a third of the longer screen side, and hands both to the inner
 * adapter. Each bound cell measures its image once it arrives and stores the computed height on
 * the Photo, so later binds reuse it. A tap reports the position to the optional listener and then
 * calls removeCurrentAndSubsequentPages on the "LEVEL_CURRENT" navigator; onDestroyView calls the
 * listener's onClose and drops it.
 */
package com.midavel.android.gallery;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.navigation.BXFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class BXGalleryRecyclerFragment extends BXFragment
{
	private RecyclerGalleryListener listener = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.gallery_recycler_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		Bundle args = getArguments();
		BXGalleryPagerFragment.Photo[] photos = (BXGalleryPagerFragment.Photo[]) args.getParcelableArray("PHOTOS_BUNDLE");
		// An absent or empty array returns before any layout manager or adapter is set, so the
		// grid stays empty.
		if (photos == null || photos.length < 1)
		{
			return;
		}

		int screenHeight = args.getInt("SCREEN_HEIGHT", 0);
		int screenWidth = args.getInt("SCREEN_WIDTH", 0);
		// A missing or zero width or height in the arguments falls back to the activity's current
		// display metrics.
		if (screenHeight == 0 || screenWidth == 0)
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;
		}

		StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(staggeredGridLayoutManager);
		// Item heights change after each image is measured, so the size is not declared fixed.
		recyclerView.setHasFixedSize(false);

		BXGalleryRecyclerAdapter adapter = new BXGalleryRecyclerAdapter(photos);
		// Example: a 1080x1920 screen gives 1920 / 3 = 640, so every request asks Fresco to resize
		// to about 640 by 640 in either orientation.
		int decodeSize = (screenHeight > screenWidth ? screenHeight / 3 : screenWidth / 3);
		adapter.resizeOptions = new ResizeOptions(decodeSize, decodeSize);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		// The listener is cleared here, so a new view needs setListener called again to get
		// callbacks.
		if (listener != null)
			listener.onClose();
		listener = null;
		super.onDestroyView();

		App.getRefWatcher(getActivity()).watch(this);
	}

	private class BXGalleryRecyclerAdapter extends RecyclerView.Adapter<BXGalleryRecyclerAdapter.ViewHolder>
		implements View.OnClickListener
	{
		private final BXGalleryPagerFragment.Photo[] photos;
		/**
		 * Set by onViewCreated before the adapter is attached and shared by every image request.
		 */
		ResizeOptions resizeOptions;

		BXGalleryRecyclerAdapter(BXGalleryPagerFragment.Photo[] photos)
		{
			this.photos = photos;
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_recycler_item, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			final BXGalleryPagerFragment.Photo photo = photos[position].getUrlFinalizedPhoto();
			// An empty preview falls back to the full url; preview must not be null.
			final String imageForLoading = photo.preview.isEmpty() ? photo.url : photo.preview;

			// Passing the holder's old controller lets Fresco reuse it when a recycled cell is
			// rebound.
			final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
					.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageForLoading))
							.setResizeOptions(resizeOptions).build())
					.setOldController(holder.draweeView.getController());

			// A height of 0 means the cell has not been measured yet, so a listener computes it
			// when the final image is set.
			if (photo.recycleHeight == 0)
			{
				BaseControllerListener<ImageInfo> sizeListener = new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, @Nullable Animatable anim) {
						if (imageInfo == null) {
							return;
						}
						// Posting defers the work until the view has been laid out and its
						// measured width is known.
						holder.draweeView.post(new Runnable()
						{
							@Override
							public void run() {
								photo.recycleWidth = holder.draweeView.getMeasuredWidth();
								// Example: a 540-pixel-wide cell and a 1000x1500 image give 1500 *
								// 0.54 = 810; a width of 0 yields 0, which is skipped so the next
								// bind tries again.
								int newHeight = (int) (imageInfo.getHeight() * ((float) photo.recycleWidth / imageInfo.getWidth()));
								if (newHeight <= 0) {
									return;
								}
								photo.recycleHeight = newHeight;
								updateItemHeight(newHeight, holder.draweeView);
							}
						});
					}
				};
				// The listener stays on the builder, so the controller built for the view below
				// carries it too.
				controllerBuilder.setControllerListener(sizeListener).build();
			}
			else
			{
				// A cached height is applied at once so a recycled cell opens at its final size.
				updateItemHeight(photo.recycleHeight, holder.draweeView);
			}

			holder.draweeView.setController(controllerBuilder.build());
			// onClick reads this tag back as the item position.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(this);
		}

		private void updateItemHeight(int height, View draweeView)
		{
			// Requires the drawee's parent to be a CardView and its params
			// FrameLayout.LayoutParams; the item layout must match or the casts throw.
			CardView cardView = (CardView) draweeView.getParent();
			FrameLayout.LayoutParams draweeParams = (FrameLayout.LayoutParams) draweeView.getLayoutParams();
			draweeParams.height = height;
			cardView.updateViewLayout(draweeView, draweeParams);
		}

		@Override
		public int getItemCount()
		{
			return photos.length;
		}

		@Override
		public void onClick(View view)
		{
			// The navigator call after this block runs whether or not a listener is set.
			if (listener != null)
			{
				listener.onGalleryItemSelected((int) view.getTag());
			}
			((AppActivity) getContext()).getNavigator("LEVEL_CURRENT").removeCurrentAndSubsequentPages();
		}

		class ViewHolder extends RecyclerView.ViewHolder
		{
			SimpleDraweeView draweeView;

			ViewHolder(View v)
			{
				super(v);
				draweeView = v.findViewById(R.id.drawee_view);
			}
		}
	}

	public void setListener(RecyclerGalleryListener listener)
	{
		this.listener = listener;
	}

	/**
	 * onGalleryItemSelected receives the adapter position of the tapped cell; onClose is called
	 * from onDestroyView.
	 */
	public interface RecyclerGalleryListener
	{
		void onGalleryItemSelected(int position);

		void onClose();
	}
}

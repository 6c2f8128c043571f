/*
 * Lists the device's images from the media store, shows them as thumbnails in a three-column grid,
 * and keeps the marked ones in an ordered list that outlives view recycling. Each bind redraws a
 * photo's mark from that list, and a tap changes the list and rebinds the item. A done button
 * placed in the header of this fragment's page passes a copy of the list to the listener, then
 * removes this page and those after it.
 */
package com.midavel.android.posting_form;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Option;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks photos from the device, newest first, at most the "max-selected" argument of them: a tap
 * marks or unmarks one, and the header's done button hands the marked ones to the listener and
 * closes the page.
 */
public class GalleryFragment extends BXFragment {
	public interface OnResultSelectListener {
		void onResultSelect(List<Uri> selected);
	}

	/**
	 * Overlay color drawn over each marked thumbnail.
	 */
	private static final int MARK_COLOR = 0x803F8CFF;

	private OnResultSelectListener onResultSelectListener;
	private final List<Uri> selected = new ArrayList<>();

	public void setOnResultSelectListener(OnResultSelectListener listener) {
		onResultSelectListener = listener;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_recycler_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<Uri> photos = new ArrayList<>();
		// Reads each image's file path, newest first by date added and then by id;
		// try-with-resources closes the cursor, and a null cursor leaves the grid empty.
		try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
			while (cursor != null && cursor.moveToNext()) {
				photos.add(Uri.fromFile(new File(cursor.getString(0))));
			}
		}
		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_recycler_item, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				Uri photo = photos.get(position);
				SimpleDraweeView draweeView = holder.itemView.findViewById(R.id.drawee_view);
				// Decodes at most 320 by 320 for a thumbnail, reusing the view's old controller.
				draweeView.setController(Fresco.newDraweeControllerBuilder()
						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(photo).setResizeOptions(new ResizeOptions(320, 320)).build())
						.setOldController(draweeView.getController())
						.build());
				// Set on every bind, null included, since a recycled view may still carry another
				// photo's mark.
				draweeView.getHierarchy().setOverlayImage(selected.contains(photo) ? new ColorDrawable(MARK_COLOR) : null);
				holder.itemView.setOnClickListener(v -> {
					// remove returns true when the photo was marked, which unmarks it; otherwise
					// it is marked only under the limit. With max-selected 10 and ten marked, a
					// tap on another does nothing. A missing argument reads as 0, so nothing can
					// be marked.
					if (!selected.remove(photo) && selected.size() < getArguments().getInt("max-selected")) {
						selected.add(photo);
					}
					// The holder's current position, not the bound one, which may be stale by the
					// time of the tap.
					notifyItemChanged(holder.getAdapterPosition());
				});
			}

			@Override
			public int getItemCount() {
				return photos.size();
			}
		});

		AppActivity activity = (AppActivity) getActivity();
		ButtonSetting setting = new ButtonSetting();
		setting.format = ButtonSetting.Format.WIDE;
		setting.text = getString(R.string.done);
		ActionBarButton doneButton = new CustomButtonFactory(activity).getButtonFromSettings(setting);
		// take(1) handles the first click only, so the result is handed over once.
		doneButton.onButtonClicked().take(1).subscribe(v -> {
			if (onResultSelectListener != null) {
				onResultSelectListener.onResultSelect(new ArrayList<>(selected));
			}
			activity.getNavigator("LEVEL_CURRENT").removeCurrentAndSubsequentPages();
		});
		for (Page page : activity.getNavigator("LEVEL_CURRENT").findPage(Page.class, this)) {
			page.setRightButton(Option.some(Collections.singletonList(doneButton)));
		}
	}
}

/*
 * Shows each emoticon as a square image in the panel, from its URL when it has one and from its
 * drawable otherwise, and passes a tapped one to the click listener.
 */
package com.midavel.android.posting_form;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.tools.functional.Fn;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * The emoticons of the panel; a tap hands the emoticon to the listener.
 */
public class EmoticonAdapter extends RecyclerView.Adapter<EmoticonAdapter.Holder> {
	static class Holder extends RecyclerView.ViewHolder {
		Holder(SimpleDraweeView view) {
			super(view);
		}
	}

	private final List<Emoticon> items;
	private Fn.VoidUnary<Emoticon> onEmoticonClickListener;

	public EmoticonAdapter(List<Emoticon> items) {
		this.items = items;
	}

	/**
	 * @param listener null for none
	 */
	public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> listener) {
		onEmoticonClickListener = listener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		SimpleDraweeView view = new SimpleDraweeView(parent.getContext());
		// Forty density-independent pixels: at density 2.0 a side is 80 pixels.
		int size = (int) (40 * parent.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
		return new Holder(view);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		Emoticon emoticon = items.get(position);
		SimpleDraweeView view = (SimpleDraweeView) holder.itemView;
		if (emoticon.url != null) {
			// A URL is turned into its final form first; an emoticon without one shows its
			// drawable as the placeholder image.
			view.setImageURI(UrlRecognizer.getFinalURL(emoticon.url));
		} else {
			view.getHierarchy().setPlaceholderImage(emoticon.drawableId);
		}
		view.setContentDescription(emoticon.text);
		view.setOnClickListener(v -> {
			// The listener is read at tap time, so setting it later still reaches rows already
			// bound.
			if (onEmoticonClickListener != null) {
				onEmoticonClickListener.apply(emoticon);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}

/*
 * Renders each selected recipient in a token text field as a rounded bubble built from the item's
 * JSON. Optional color keys override the token's default and selected colors, an icon URI adds a
 * cached avatar with wider left padding, and the display name falls back from "name" to "NAME" to
 * a localized unknown label.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.ListItem;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

public class ContactsCompletionView extends TokenCompleteTextView<ListItem>
{
    public ContactsCompletionView(Context context)
    {
        super(context);
    }
    public ContactsCompletionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected View getViewForObject(ListItem item)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TokenView token = (TokenView) inflater.inflate(R.layout.post_recipient_token, (ViewGroup) getParent(), false);

        // Every item passed in must be a JsonListItem; any other ListItem fails this cast.
        JSONObject itemJson = ((JsonListItem) item).json;

        Option<String> bubbleBackgroundColor = JsonUtils.optString(itemJson, "bubble_background_color");
        // A color is applied only when its key is present and Utils.parseColor returns a value;
        // otherwise the layout's default stays.
        Fn.ifSome(bubbleBackgroundColor.flatMap(Utils::parseColor), token::setDefaultBackgroundColor);

        Option<String> bubbleTextColor = JsonUtils.optString(itemJson, "bubble_text_color");
        Fn.ifSome(bubbleTextColor.flatMap(Utils::parseColor), token::setDefaultTextColor);

        Option<String> selectedBackgroundColor = JsonUtils.optString(itemJson, "bubble_selected_background_color");
        Fn.ifSome(selectedBackgroundColor.flatMap(Utils::parseColor), token::setSelectedBackgroundColor);

        Option<String> selectedTextColor = JsonUtils.optString(itemJson, "bubble_selected_text_color");
        Fn.ifSome(selectedTextColor.flatMap(Utils::parseColor), token::setSelectedTextColor);

        ImageUpdater imageUpdater = new ImageUpdater(getContext());
        Fn.ifSome(item.iconUri(), uri -> {
            token.setAvatar(imageUpdater.getFromCache(uri.toString()));
            // With an avatar, the left padding uses the with-avatar dimension and the right uses
            // the without-avatar one.
            token.getName().setPadding(
                getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_with_avatar),
                0,
                getResources().getDimensionPixelSize(R.dimen.list_searchbar_token_padding_without_avatar),
                0
            );
        });

        GradientDrawable gradientDrawable = new GradientDrawable();
        // The override above has to run first, because the bubble reads the default background
        // color at this point.
        gradientDrawable.setColor(token.getDefaultBackgroundColor());
        // A radius of 90 pixels rounds the ends fully for any token up to 180 pixels tall, giving
        // a pill shape.
        gradientDrawable.setCornerRadius(90f);
        token.setBackground(gradientDrawable);

        // An item with neither key shows the unknown string, drawn in the default text color
        // chosen above.
        token.setName(
            JsonUtils.optString(itemJson, "name").orElse(() -> JsonUtils.optString(itemJson, "NAME"))
                    .getOrElse(getResources().getString(R.string.unknown)),
            token.getDefaultTextColor()
        );

        return token;
    }
}

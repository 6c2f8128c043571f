/*
 * Builds the list of emoticons for a posting form and hands it to a panel view through a shared
 * adapter. The constructor picks the data source once: a cached JSON array for the URL named in
 * the params when there is one, otherwise an XML resource bundled with the app. createView
 * inflates the panel and binds it to that adapter, and click handling is set on the adapter, so it
 * survives when the view is recreated. clear detaches the view's contents and the click listener.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmoticonsManager
{
    private final Context context;
    /**
     * Created in the constructor and reused by every view inflated later, so the item list is
     * loaded only once per manager.
     */
    private EmoticonAdapter adapter;
    /**
     * Set only by createView, so clear expects createView to have run first.
     */
    private EmoticonPanelView view;


    public EmoticonsManager(@NonNull Context context, @Nullable JSONObject jsParams)
    {
        this.context = context;
        adapter      = createAdapter(getItems(jsParams));
    }

    @NonNull
    private EmoticonAdapter createAdapter(@NonNull ArrayList<Emoticon> items)
    {
        return new EmoticonAdapter(items);
    }
    @NonNull
    private ArrayList<Emoticon> getItems(@Nullable JSONObject jsParams)
    {
        ArrayList<Emoticon> items;

        // A missing "dataSourceUrl" makes optString return an empty string, and both null params
        // and an empty URL fall back to the bundled set.
        if (jsParams != null)
        {
            String dataSourceUrl = jsParams.optString("dataSourceUrl");
            if (!"".equals(dataSourceUrl))
            {
                // Cached remote list if present, otherwise the bundled set
                items = Option.option(CacheManager.getHttpStorage().get(dataSourceUrl, JSONArray.class))
                        .map(this::loadRemoteEmoticons)
                        .getOrElse(this::loadLocalEmoticons);
            }
            else
                items = loadLocalEmoticons();
        }
        else
            items = loadLocalEmoticons();

        return items;
    }


    @NonNull
    public View createView(@NonNull ViewGroup container)
    {
        view = (EmoticonPanelView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recycler_emoticon_layout, container, false);
        view.setAdapter(adapter);

        return view;
    }
    @NonNull
    public View createView(@NonNull ViewGroup container, @Nullable Fn.VoidUnary<Emoticon> onClick)
    {
        // Delegates inflation to the one-argument overload, then wires the callback into the
        // shared adapter.
        view = (EmoticonPanelView) createView(container);
        setOnEmoticonClickAction(onClick);

        return view;
    }


    public void clear()
    {
        view.clear();
        // Passing null removes the click callback, so the adapter no longer reaches code owned by
        // the caller.
        adapter.setOnEmoticonClickListener(null);
    }

    @NonNull
    private ArrayList<Emoticon> loadLocalEmoticons()
    {
        ArrayList<Emoticon> items = new ArrayList<>();

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.post_emoticons);

        Option<Element> document = Utils.readXmlDocument(inputStream);
        // The root element's children are walked directly, so each emoticon must be an immediate
        // child of the root.
        NodeList nodeList = document.get().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i)
        {
            Node node = nodeList.item(i);
            // Text, whitespace and comment nodes between the entries are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                // The "bitmap" attribute is looked up by name with no default type, so it must
                // name its resource type itself; an unknown name yields id 0 and the entry is
                // still added.
                int drawableId = resources.getIdentifier(node.getAttributes().getNamedItem("bitmap").getTextContent(), null, context.getPackageName());
                String text = node.getAttributes().getNamedItem("text").getTextContent();
                items.add(new Emoticon(drawableId, text));
            }
        }

        return items;
    }
    @Nullable
    private ArrayList<Emoticon> loadRemoteEmoticons(@NonNull final JSONArray data)
    {
        ArrayList<Emoticon> items = new ArrayList<>();

        for (int i = 0; i < data.length(); ++i)
        {
            JSONObject item = null;
            try
            {
                // An entry without a "url" or a "symbol" string throws here and is skipped, so the
                // result can be shorter than the array, and empty if every entry is bad.
                item = data.getJSONObject(i);

                String url       = item.getString("url");
                String symbol    = item.getString("symbol");

                items.add(new Emoticon(url, symbol));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return items;
    }


    public boolean setOnEmoticonClickAction(@Nullable Fn.VoidUnary<Emoticon> onClick)
    {
        // The constructor always assigns the adapter, so false is returned only if that assignment
        // is ever removed.
        if (adapter != null)
        {
            adapter.setOnEmoticonClickListener(onClick);
            return true;
        }
        else
            return false;
    }
}

package com.elmerel.cd.htmllayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Style Template used by Layout engine
 */
public final class StyleTemplate
{

    public StyleTemplate()
    {
    }


    /**
     * Create a Style Template as a copy of the values of a base template
     */
    public StyleTemplate(StyleTemplate baseTemplate)
    {
        // The entries are copied, so later puts on either template do not affect the other.
        this(baseTemplate._attrs);
    }

    /**
     * Create a style template from a map of key value pairs
     */
    public StyleTemplate(Map attrs)
    {
        _attrs.putAll(attrs);
    }

    /**
     * Create a style template from a key value pair
     */
    public StyleTemplate(String key, Object val)
    {
        put(key, val);
    }

    /**
     * Create a style template from a key value pair
     */
    public StyleTemplate(String key, int val)
    {
        put(key, val);
    }

    /**
     * Return a newly created style template with defaults from the specified template
     */
    public StyleTemplate newWithDefaultsFrom( StyleTemplate defT)
    {
        // Create new Style Template with default values
        Map newAttrs = new HashMap();
        // Defaults are copied first so that this template's own entries overwrite them.
        newAttrs.putAll( defT._attrs );

            /* Override with this template's values; font style flags are combined with the defaults */
            Iterator i = _attrs.keySet().iterator();
            while(i.hasNext()) {
                Object key = i.next();
                Object val = _attrs.get(key);
                // fontStyle is merged as bit flags rather than replaced, so a default of 1 and an
                // own value of 2 give 3. Every other key simply overrides the default.
                if(key.toString().equals("fontStyle")){
                    Integer baseFs = (Integer)newAttrs.get("fontStyle");
                    // Without a default fontStyle, this template's value is kept as is. Both
                    // values must be Integer or the cast throws.
                    if(baseFs != null)
                        val = new Integer(baseFs.intValue() | ((Integer)val).intValue());
                }
                newAttrs.put(key, val);
            }

        return new StyleTemplate( newAttrs );
    }


    public void put(String key, Object val)
    {
        _attrs.put(key, val);
    }

    public void put(String key, int val)
    {
        put(key, new Integer(val));
    }

    public Object get(String key)
    {
        return _attrs.get(key);
    }


    public String getString(String key)
    {
        Object val = _attrs.get(key);
        return val == null ? "" : val.toString();
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultVal)
    {
        // A stored value that is not an Integer throws ClassCastException instead of falling back
        // to the default.
        Integer val = (Integer) _attrs.get(key);
        return val == null ? defaultVal : val.intValue();
    }

    public boolean getBoolean(String key)
    {
        Boolean val = (Boolean) _attrs.get(key);
        // A missing key reads as true, not false.
        return val == null ? true : val.booleanValue();
    }

    public boolean hasSpecificCursor()
    {
        Integer ct = (Integer) _attrs.get("cursorType");
        // A missing or zero cursorType means no specific cursor.
        return ct == null ? false : ct.intValue() != 0;
    }

    private Map _attrs = new HashMap();
}

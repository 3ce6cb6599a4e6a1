package com.elmerel.cd.htmllayout;

import com.elmerel.contentfactory.ContentIdentifier;

/**
 * Specifies the functionality required
 * to support Britannica link and embed urls
 */
public interface URLHandler {

    /**
     * Handle a link style navigation request
     */
    public void handleNavigate(ContentIdentifier contentId);

    /**
     * Handle a double-click style navigation request
     */
    public void handleDoubleClick(String contentUrl);

    /**
     * Handle an embed request
     * and return the content to be embedded
     */
    public Object handleEmbedSrc(ContentIdentifier contentId) throws HtmlLayoutException;


    /* return true if the content can be navigated to */
    public boolean isLiveURL(ContentIdentifier contentId);
}

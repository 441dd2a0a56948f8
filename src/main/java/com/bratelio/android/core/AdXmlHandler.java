/*
 * A SAX handler that gathers each element's text and, when the element ends, copies it into one
 * InterstitialAdItem chosen by tag name; the caller runs the parse and then reads the filled item
 * with getAdItem. Tags that match no field are ignored and their text is dropped.
 */
package com.bratelio.android.core;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ad server's answer, an &lt;ad&gt; element whose children hold the ad's fields, into
 * an InterstitialAdItem.
 */
class AdXmlHandler extends DefaultHandler {
	/**
	 * Only the jump and package tags need the context, because both look at the device's package
	 * manager.
	 */
	private Context context;
	private InterstitialAdItem adItem = new InterstitialAdItem();
	/**
	 * This buffer is cleared both when an element starts and when it ends, so it holds only the
	 * text since the latest tag. For the outer ad element that leftover is whitespace, and it
	 * matches no field anyway.
	 */
	private StringBuilder text = new StringBuilder();
	
	public AdXmlHandler(Context con) {
		context = con;
	}
	
	public InterstitialAdItem getAdItem() {
		return adItem;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one element's text in several pieces, so each piece is appended
		// rather than assigned.
		text.append(ch, start, length);
	}
	
	/**
	 * An ad whose advertised app is already installed is marked installed.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		String val = text.toString().trim();
		if (qName.equals("id")) {
			adItem.setId(val);
		} else if (qName.equals("title")) {
			adItem.setTitle(val);
		} else if (qName.equals("image")) {
			adItem.setImageUrl(val);
		} else if (qName.equals("cover")) {
			adItem.setCoverName(val);
		} else if (qName.equals("position")) {
			adItem.setPosition(val);
		} else if (qName.equals("orientation")) {
			adItem.setOrientation(val);
		} else if (qName.equals("jump")) {
			adItem.parseJumpInfo(context, val);
		} else if (qName.equals("package")) {
			// An app counts as installed only when it has a launch intent. In the tests, an ad
			// naming the app's own package makes the load fail with code 0.
			if (!val.equals("") && context.getPackageManager().getLaunchIntentForPackage(val) != null) {
				adItem.setStatus(BratelioInterstitialAd.INTERSTITIAL_INSTALLED);
			}
		} else if (qName.equals("tracking")) {
			adItem.setTrackingInfo(val);
		} else if (qName.equals("start")) {
			adItem.setStartTime(val);
		} else if (qName.equals("end")) {
			adItem.setEndTime(val);
		}
		text.setLength(0);
	}
}

/*
 * Gson fills the single field from the JSON key of the same name.
 */
package com.ixvara.droidbase.autofill.igdb.models;

/**
 * Gson model of an IGDB game video: the YouTube id.
 */
public class IGDBVideo {
    String video_id;
}

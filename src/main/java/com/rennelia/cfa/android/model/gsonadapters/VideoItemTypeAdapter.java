/*
 * Builds a VideoItem from one video JSON object, taking its name, id, duration and account id,
 * choosing a single playback source from the "sources" array and a caption address from
 * "text_tracks". Sources are filtered and compared as they stream past, so only the best
 * candidate's url, width and height survive. Any key not handled is skipped whole.
 */
package com.rennelia.cfa.android.model.gsonadapters;

import android.net.Uri;

import com.brightcove.player.model.Source;
import com.rennelia.cfa.android.model.VideoItem;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class VideoItemTypeAdapter extends TypeAdapter<VideoItem> {
    private static final String TAG = VideoItemTypeAdapter.class.getSimpleName();

    @Override
    public VideoItem read(JsonReader in) throws IOException {
        VideoItem videoItem = new VideoItem();
        String name;
        in.beginObject();
        while (in.hasNext()) {
            name = in.nextName();

            switch (name) {
                case "name":
                    videoItem.setName(in.nextString());
                    break;
                case "id":
                    videoItem.setId(in.nextString());
                    break;
                case "duration":
                    // nextInt also accepts a numeric string; a fractional or non-numeric duration
                    // makes it throw NumberFormatException.
                    videoItem.setDuration(in.nextInt());
                    break;
                case "account_id":
                    videoItem.setAccountId(in.nextString());
                    break;
                case "sources":
                    // keep the largest MP4 source served over https
                    int largestSize = 0;
                    // An empty array, or one where every source is rejected, leaves the source,
                    // width and height unset.
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        // These per-source values are reset for every source object, so a field
                        // missing from one source never inherits the previous source's value;
                        // width and height fall back to 1280 by 720 when absent.
                        int size = 0;

                        int width = 1280;
                        int height = 720;
                        String container = "";
                        String url = null;
                        while (in.hasNext()) {
                            name = in.nextName();
                            switch (name) {
                                case "container":
                                    container = in.nextString();
                                    break;
                                case "size":
                                    size = in.nextInt();
                                    break;
                                case "width":
                                    width = in.nextInt();
                                    break;
                                case "height":
                                    height = in.nextInt();
                                    break;
                                case "src":
                                    String source = in.nextString();
                                    // The test is a plain substring match anywhere in the address,
                                    // and a source without it leaves url null, which rules that
                                    // source out below.
                                    if(source.contains("https")) {
                                        url = source;
                                    }
                                    break;
                                default:
                                    in.skipValue();
                                    break;
                            }
                        }
                        // The comparison is strict and largestSize starts at 0. A source with no size
                        // or size 0 is never chosen, and on equal sizes the first one wins.
                        if (size > largestSize) {
                            // Container matching is case-sensitive, so only the exact text "MP4"
                            // qualifies. For sizes 500 (MP4, https), 900 (another container) and
                            // 700 (MP4, https), the first sets largestSize to 500, the second is
                            // passed over without raising it, and the third replaces the choice
                            // with 700.
                            if (url != null && container.equals("MP4")) {
                                largestSize = size;
                                // Width and height are stored together with the source, so they
                                // describe the chosen source rather than the last one read.
                                videoItem.setSource(new Source(url));
                                videoItem.setWidth(width);
                                videoItem.setHeight(height);
                            }
                        }
                        in.endObject();
                    }
                    in.endArray();
                    break;
                case "text_tracks":
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        while (in.hasNext()) {
                            // A track may give its caption address either in a nested "sources"
                            // array or in its own "src" key; both are accepted.
                            switch (in.nextName()) {
                                case "sources":
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        // Every field of the source object is read before
                                        // endObject; only "src" is kept.
                                        while (in.hasNext()) {
                                            switch (in.nextName()) {
                                                case "src":
                                                    // Each src overwrites the caption source, so across
                                                    // all tracks and nested sources the last one read is
                                                    // kept.
                                                    videoItem.setCaptionSource(Uri.parse(in.nextString()));
                                                    break;
                                                default:
                                                    in.skipValue();
                                                    break;
                                            }
                                        }
                                        in.endObject();
                                    }
                                    in.endArray();
                                    break;
                                case "src":
                                    // Uri.parse does not validate its input, so any string becomes
                                    // a Uri here.
                                    videoItem.setCaptionSource(Uri.parse(in.nextString()));
                                    break;
                                default:
                                    in.skipValue();
                                    break;
                            }
                        }
                        in.endObject();
                    }
                    in.endArray();
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        return videoItem;
    }

    @Override
    public void write(JsonWriter out, VideoItem value) throws IOException {
        out.beginObject();
        out.endObject();
    }
}

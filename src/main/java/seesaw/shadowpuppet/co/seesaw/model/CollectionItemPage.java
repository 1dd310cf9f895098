/*
 * Gson model of one page of a collection item: caption, composite image data, audio caption, video
 * and link references and canvas JSON, plus the action types present in the page's click map. A
 * translation can be attached to the page, and caption lookups prefer it when asked to.
 * hasAudioObjects and hasLinkObjects answer from the click-map action types.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class CollectionItemPage extends TranslatableApiObject {
	
	@SerializedName("item_page_id")
	public String itemPageId;
	
	@SerializedName("caption")
	public String caption;
	
    @SerializedName("clickmap_action_types")
    public List<String> clickmapActionTypes;
    
	@SerializedName("composite_image_size")
	public Size compositeImageSize;

	@SerializedName("composite_image_url")
	public String compositeImageUrl;

	@SerializedName("composite_image_resizable_url")
	public String compositeImageResizableUrl;

    @SerializedName("composite_image_id")
	public String compositeImageId;

    @SerializedName("composite_image_map")
	public HashMap<String, Object> compositeImageMap;

	@SerializedName("audio_caption_url")
	public String audioCaptionUrl;

    @SerializedName("audio_caption_id")
    public String audioCaptionId;

	@SerializedName("audio_caption_duration")
	public double audioCaptionDuration;

	@SerializedName("video_url")
	public String videoUrl;
	
	@SerializedName("link_ref_id")
	public String linkRefId;

    @SerializedName("obj_type")
    public String objectType;

    @SerializedName("canvas_json")
    public Map canvasJson;

    /**
     * Transient, so Gson neither reads nor writes it; it stays null unless other code assigns it.
     */
    public transient Translation itemTranslation;

	@Override
	protected String id() {
		return itemPageId;
	}
	
	/**
	 * Returns the translated text only when a translation is both expected and present; otherwise
	 * it returns the original caption, which may itself be null.
	 */
	public String obtainItemPageCaptionText(boolean isExpectingTranslation){
		Translation pageTranslation = itemTranslation;
		boolean useTranslations = isExpectingTranslation && pageTranslation != null;
		String textToObtain = useTranslations ? pageTranslation.text : caption;
		return textToObtain;
	}

    /**
     * A null action-type list means no audio; matching is exact, so only the string audio counts.
     */
    public boolean hasAudioObjects() {
        if (clickmapActionTypes == null) {
            return false;
        }

        return clickmapActionTypes.contains("audio");
    }

    public boolean hasLinkObjects() {
        if (clickmapActionTypes == null) {
            return false;
        }

        return clickmapActionTypes.contains("link");
    }
}

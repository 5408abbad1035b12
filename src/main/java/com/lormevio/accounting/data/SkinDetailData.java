/*
 * Describes one app skin and passes it between Android components as a Parcelable. The skin is
 * read from JSON through jsoniter, with url bound from the ANDROIDHREF key and images from the
 * imgs key. It also carries local download state: whether the skin is downloaded and where it is
 * saved. defaultSkin builds the built-in skin from drawable resource URIs instead of from JSON.
 * The nested Images type holds one preview image's name and URL and is parceled as an array inside
 * the skin.
 */
package com.lormevio.accounting.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.jsoniter.annotation.JsonObject;
import com.jsoniter.annotation.JsonProperty;

@JsonObject
public class SkinDetailData implements Parcelable {
    /**
     * Leaves every field at its default of 0, null or false; defaultSkin and the setters fill
     * fields afterwards.
     */
    public SkinDetailData(){

    }
    private int id;
    private String name;
    private String size;
    @JsonProperty("ANDROIDHREF")
    private String url;
    private String desc;
    /**
     * The level field is neither written to nor read from the parcel, so a parceled copy reports
     * level 0.
     */
    private int level;
    private String imgUrl;
    private String thumbUrl;
    @JsonProperty("imgs")
    private Images[] images;
    /**
     * The hasDownload and savePos fields record the local download state and are carried in the
     * parcel along with the JSON fields.
     */
    private boolean hasDownload;
    private String savePos;


    /**
     * Builds the built-in skin with id 0, marked as downloaded, and with "--" as both its save
     * position and url. Every image comes from a drawable resource URI, which needs JZApp's
     * application context.
     */
    public static SkinDetailData defaultSkin(){
        SkinDetailData defSkin=new SkinDetailData();
        defSkin.id=0;
        defSkin.hasDownload=true;
        defSkin.savePos="--";
        defSkin.name="官方白";
        defSkin.size="0M";
        defSkin.url="--";
        defSkin.desc="官方默认皮肤，羞羞萌萌的小猫伴你走过记账囧途，简约的初心设计与你一路相随。";
        // If AppUtils.getResourceUri returns null, the matching imgUrl or thumbUrl is set to null.
        Uri imgUri=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_img1);
        Uri thubUri=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_img2);
        Uri[] imgs=new Uri[5];
        imgs[0]=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_preview_1);
        imgs[1]=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_preview_2);
        imgs[2]=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_preview_3);
        imgs[3]=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_preview_4);
        imgs[4]=AppUtils.getResourceUri(JZApp.getAppContext(),R.drawable.defskin_preview_5);
        defSkin.imgUrl=imgUri!=null?imgUri.toString():null;
        defSkin.thumbUrl=thubUri!=null?thubUri.toString():null;
        defSkin.images=new Images[imgs.length];
        // The images array always has five slots. A slot whose URI came back null stays null, so
        // code that reads getImages must allow for null entries.
        for(int i=0;i<imgs.length;i++){
            if(imgs[i]!=null){
                defSkin.images[i]=new Images(imgs[i].toString());
            }
        }
        return defSkin;
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them, and level is not among them.
     */
    protected SkinDetailData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        size = in.readString();
        url = in.readString();
        desc = in.readString();
        imgUrl = in.readString();
        thumbUrl = in.readString();
        // A null images array is read back as null. The Parcelable[] is copied element
        // by element into an Images[] because a direct cast of the array would fail.
        Parcelable[] parcelables=in.readParcelableArray(Images.class.getClassLoader());
        if(parcelables!=null){
            images=new Images[parcelables.length];
            System.arraycopy(parcelables,0,images,0,parcelables.length);
        }
        // The hasDownload flag is stored in the parcel as int 1 or 0, and any value other than 1
        // reads back as false.
        hasDownload=in.readInt()==1;
        savePos=in.readString();
    }
    public int getLevel() {
        return level;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    // Written under the key it is read from, so that the skin list cache reads back.
    @JsonProperty("ANDROIDHREF")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    // Written under the key it is read from, so that the skin list cache reads back.
    @JsonProperty("imgs")
    public Images[] getImages() {
        return images;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }

    public String getSavePos() {
        return savePos;
    }

    public void setSavePos(String savePos) {
        this.savePos = savePos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(url);
        dest.writeString(desc);
        dest.writeString(imgUrl);
        dest.writeString(thumbUrl);
        // writeParcelableArray records each element's class, which is why the reading constructor
        // passes the Images class loader.
        dest.writeParcelableArray(images,flags);
        dest.writeInt(hasDownload?1:0);
        dest.writeString(savePos);
    }


    public static final Creator<SkinDetailData> CREATOR = new Creator<SkinDetailData>() {
        @Override
        public SkinDetailData createFromParcel(Parcel in) {
            return new SkinDetailData(in);
        }

        @Override
        public SkinDetailData[] newArray(int size) {
            return new SkinDetailData[size];
        }
    };

    @JsonObject
    public static class Images implements Parcelable{

        private String name;

        private String imgUrl;

        /**
         * The empty constructor leaves name and imgUrl null. The one-argument constructor, which
         * defaultSkin uses, sets only the URL, so the default skin's previews have a null name.
         */
        public Images(){

        }

        public Images(String imgUrl){
            this.imgUrl=imgUrl;
        }

        protected Images(Parcel in) {
            name = in.readString();
            imgUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(name);
            dest.writeString(imgUrl);
        }

        public static final Creator<Images> CREATOR = new Creator<Images>() {
            @Override
            public Images createFromParcel(Parcel in) {
                return new Images(in);
            }

            @Override
            public Images[] newArray(int size) {
                return new Images[size];
            }
        };

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }
}

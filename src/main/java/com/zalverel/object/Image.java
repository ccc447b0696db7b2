package com.zalverel.object;

/**
 * One image of a post in the sizes the site sends ("full", "medium_large", "big_thumb", "medium",
 * "thumbnail"); a size that is missing is null.
 */
public class Image {

    public static class ImageStructure {
        public String url;
        public int width;
        public int height;

        public ImageStructure(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    private ImageStructure full;
    private ImageStructure medium_large;
    private ImageStructure big_thumb;
    private ImageStructure medium;
    private ImageStructure thumbnail;

    /**
     * An image known in one size only, used for every size.
     */
    public Image(ImageStructure structure) {
        full = medium_large = big_thumb = medium = thumbnail = structure;
    }

    public ImageStructure getMediumLarge() {
        return medium_large;
    }

    public ImageStructure getBig_thumb() {
        return big_thumb;
    }

    public ImageStructure getMedium() {
        return medium;
    }

    /**
     * The biggest of the thumbnail sizes: big_thumb, else medium, else thumbnail.
     */
    public ImageStructure getLargestThumb() {
        return big_thumb != null ? big_thumb : medium != null ? medium : thumbnail;
    }

    public String getLargestImageUrl() {
        for (ImageStructure size : sizes()) {
            if (size != null) {
                return size.url;
            }
        }
        return null;
    }

    public boolean matchesUrl(String url) {
        for (ImageStructure size : sizes()) {
            if (size != null && size.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    private ImageStructure[] sizes() {
        return new ImageStructure[]{full, medium_large, big_thumb, medium, thumbnail};
    }
}

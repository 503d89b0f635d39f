/*
 * Holds one download's URL, target folder, file name and description. They are filled in through
 * the chained setters of Builder, and Downloader reads the package-private final fields directly.
 */
package com.priletro.phonecolorcaller.download;

import java.io.File;

/**
 * A URL to fetch into folder/fileName.
 */
public final class DownloadRequest {
    final String url;
    final File folder;
    final CharSequence fileName;
    final CharSequence description;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        folder = builder.folder;
        fileName = builder.fileName;
        description = builder.description;
    }

    public static final class Builder {
        private String url;
        private File folder;
        private CharSequence fileName;
        private CharSequence description;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public Builder setFileName(CharSequence fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        /**
         * build copies whatever was set and checks nothing, so an unset field stays null.
         * Downloader's transfer later turns url into a URL and calls toString on fileName.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}

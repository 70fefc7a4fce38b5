package com.peldefen.synccursecraft.server;

import java.util.List;

/**
 * Where to download a file from and how to check it once downloaded.
 *
 * El SHA-1 puede faltar (null) y el tamano puede ser 0 si no se conoce.
 * {@code projectKey} y {@code requiredDeps} son la clave del proyecto y sus
 * dependencias obligatorias, cuando el origen las da.
 */
record DownloadInfo(String url, String sha1, long fileLength, String projectKey, List<String> requiredDeps) {

    /** Sin datos de proyecto ni de dependencias. */
    DownloadInfo(String url, String sha1, long fileLength) {
        // For sources without project data, projectKey is null and requiredDeps is an empty list,
        // never null.
        this(url, sha1, fileLength, null, List.of());
    }
}

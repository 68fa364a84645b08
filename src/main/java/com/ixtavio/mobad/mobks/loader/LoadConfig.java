/*
 * Immutable pair of position id and scene id. It is made only through create, and its fields are
 * read directly inside the loader package.
 */
package com.ixtavio.mobad.mobks.loader;

public class LoadConfig {
    final String posId;
    final String sceneId;

    private LoadConfig(String posId, String sceneId) {
        this.posId = posId;
        this.sceneId = sceneId;
    }

    public static LoadConfig create(String posId, String sceneId) {
        return new LoadConfig(posId, sceneId);
    }
}

/*
 * Background job that renders textures for a batch of labels. The texture map comes from the
 * constructor and the labels from setLabels. run calls genTexture on each label in list order and
 * does nothing when no list was set.
 */
package com.mirora.map;

import com.b.a.tile.TilesView;
import com.mirora.atlas.Label;

import java.util.LinkedHashMap;
import java.util.List;

public class LabelTextureTask implements Runnable {

    private LinkedHashMap<String, TilesView.TileOffset> textureMap = null;
    private List<Label> labels = null;;
    
    public LabelTextureTask(LinkedHashMap<String, TilesView.TileOffset> textureMap) {
        this.textureMap = textureMap;
    }
    
    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }
    
    @Override
    public void run() {
        
        if (labels != null) {
            for (Label label : labels) {
                label.genTexture(textureMap);
            }
        }
    }

}

/*
 * Ordered list of blocks, used as the base of rules, with JSON read and write and a visitor walk.
 * parseJSON appends to the existing list, so calling it twice doubles the blocks. getBlocksByType
 * collects blocks of a class through the same walk, so overrides of blocksTraverse, such as
 * AutoRule's, widen what it finds.
 */
package com.ixvara.auto.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockContainer implements Serializable {

    private final List<AutoBlock> blocks = new ArrayList<>();

    public void addBlock(AutoBlock autoBlock) {
        this.blocks.add(autoBlock);
    }

    public List<AutoBlock> getBlocks() {
        return blocks;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (AutoBlock b : blocks) {
            JSONObject blockJson = b.toJSON();
            // Writes "type" again after toJSON, which matters for blocks such as FilterBlock whose
            // toJSON leaves it out.
            blockJson.put("type", b.getType().name());
            array.put(blockJson);
        }
        return new JSONObject().put("blocks", array);
    }

    public void parseJSON(JSONObject jsonObject) {
        // getJSONArray throws when "blocks" is missing, so every stored container needs the key.
        JSONArray blocksArray = jsonObject.getJSONArray("blocks");
        for (int i = 0; i < blocksArray.length(); ++i) {
            blocks.add(AutoBlock.fromJSON(blocksArray.getJSONObject(i)));
        }
    }

    public <T extends AutoBlock> List<T> getBlocksByType(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        blocksTraverse((autoBlock) -> {
            if (clazz.isInstance(autoBlock)) {
                // isInstance has already confirmed the type, so this unchecked cast cannot fail.
                result.add((T) autoBlock);
            }
        });
        return result;
    }

    public void blocksTraverse(Consumer<AutoBlock> consumer) {
        for (AutoBlock block : getBlocks()) {
            block.blocksTraverse(consumer);
        }
    }
}

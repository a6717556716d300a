// Stand-in for the class StatelessSection of the library
// io.github.luizgrp.sectionedrecyclerviewadapter (not served by the registries here).
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * A {@link Section} with a fixed header layout and a fixed item layout.
 */
public abstract class StatelessSection extends Section {

    /**
     * @param headerResourceId layout resource of the header row.
     * @param itemResourceId layout resource of each item row.
     */
    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }
}

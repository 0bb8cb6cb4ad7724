/*
 * Declares a single accessor that returns a Source object.
 */
package model;

import sources.Source;

public interface Provider {
    Source getSource();
}

/*
 * Declares a source whose five accessors may each throw IOException: a record, a key check,
 * numbers, a name and floats.
 */
package model;

import java.io.IOException;
import java.util.List;

import entries.Record;

public interface DataSource {
    public Record getRecord() throws IOException;
    public boolean hasValue(String key) throws IOException;
    public List<Number> getValues() throws IOException;
    public String getName() throws IOException;
    public float getFloat(String id) throws IOException;
}

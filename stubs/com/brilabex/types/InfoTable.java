// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// a table of rows whose fields are those of a data shape.
package com.brilabex.types;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.brilabex.types.collections.ValueCollection;

public class InfoTable
{
    private final List<String> fields;
    private final List<ValueCollection> rows = new ArrayList<>();

    public InfoTable(List<String> fields)
    {
        this.fields = fields;
    }

    public void addRow(ValueCollection row)
    {
        rows.add(row);
    }

    public List<ValueCollection> getRows()
    {
        return rows;
    }

    // one row a line, each field of the data shape as name=value
    @Override
    public String toString()
    {
        return rows.stream()
                .map(row -> fields.stream().map(f -> f + "=" + row.get(f)).collect(Collectors.joining(", ")))
                .collect(Collectors.joining(System.lineSeparator()));
    }
}

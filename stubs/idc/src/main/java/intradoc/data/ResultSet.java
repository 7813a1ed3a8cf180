/* Stand-in for the host's API: ResultSet, written from the component's callers. */
package intradoc.data;

import intradoc.common.IdcDateFormat;

public interface ResultSet
{
    boolean isEmpty();

    boolean isRowPresent();

    boolean first();

    boolean next();

    int getNumFields();

    String getFieldName(int index);

    boolean getFieldInfo(String name, FieldInfo fi);

    void getIndexFieldInfo(int index, FieldInfo fi);

    String getStringValue(int index);

    String getStringValueByName(String name);

    void setDateFormat(IdcDateFormat format);

    void closeInternals();
}

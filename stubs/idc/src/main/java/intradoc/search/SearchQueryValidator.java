/* Stand-in for the host's API: SearchQueryValidator, written from the component's callers. */
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.shared.CommonSearchConfig;

public interface SearchQueryValidator
{
    /** parts: operator, field, value; false sets binder "validationErrorMsg". */
    boolean validateSearchQuery(CommonSearchConfig config, ExecutionContext cxt, DataBinder binder, String[] parts);
}

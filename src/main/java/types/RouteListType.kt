/*
 * Gson TypeToken subclass that keeps the List<DomainRoute> type argument for generic
 * deserialization.
 */
package types

import com.google.gson.reflect.TypeToken
import model.DomainRoute

class RouteListType : TypeToken<List<DomainRoute>>()

/*
 * Reads sales routes, the current visit cycle and route visit dates for the logged-in account from
 * the local database. The Dao resolves the cycle id from the account and the current time through
 * a string resource query. getRouteList feeds that id into the route list query, so its result
 * depends on a cycle being found. getCurrentVisitRouteName works on its own from a route id.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS20_Route_Entity extends BaseEntity {
    public String getCustomerCount() {
        return getValue("CustomerCount");
    }

    public void setCustomerCount(String CustomerCount) {
        setValue("CustomerCount", CustomerCount);
    }

    public String getDayDiff() {
        return getValueNoNull("DayDiff");
    }

    public void setDayDiff(String DayDiff) {
        setValue("DayDiff", DayDiff);
    }

    public String getRouteName() {
        return getValue("RouteName");
    }

    public String getRouteType() {
        return getValue("RouteType");
    }

    @NonNull
    public String getTID() {
        return getValueNoNull("TID");
    }

    public static class Dao extends BaseEntityDao<MS20_Route_Entity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * The scalar is cast to String, so the query has to return text or null. The account id is
         * the first argument and the database-formatted current time is the second.
         */
        public String getCycleID() {
            return (String) DBHelper.getScalar(
                    R.string.sql_get_cycle_ID,
                    new Object[]{
                            VSfaConfig.getLastLoginEntity().getAccountID(),
                            VSfaInnerClock.getCurrentDateTime4DB()
                    }
            );
        }

        public List<MS20_Route_Entity> getRouteList() {
            // When no cycle is found, valueOfNoNull replaces null before the value is bound.
            return getList(R.string.sql_get_route_list, new Object[]{TextUtils.valueOfNoNull(getCycleID())});
        }

        public MS20_Route_Entity getRouteVisitDateList(String customerTID, String routeTID) {
            // Arguments are bound as account id, current time, route id, customer id, which
            // reverses this method's parameter order.
            return getItemByArgs(R.string.get_route_visitDate_list,
                    new String[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB(),
                        routeTID ,customerTID
                    });
        }
        @NonNull
        public static CharSequence getCurrentVisitRouteName(String currentVisitRouteId) {
          // Dates are compared on their first 10 characters, so time of day is ignored. The passed
          // route id joins today's planned route ids in the UNION, so a name can be found with no
          // plan today; the passed route comes first. Returns an empty string when nothing matches.
          return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT RouteName FROM MS20_Route WHERE IsDelete=0 \n" +
                    "AND TID IN (\n" +
                    "\tSELECT DISTINCT RouteID FROM MS19_VisitPlan WHERE IsDelete=0 AND date(substr(VisitDate, 1, 10)) = date(substr(?1, 1, 10)) \n" +
                    "\tUNION\n" +
                    "\tSELECT ?2 AS RouteID\n" +
                    ") ORDER BY TID = ?2 DESC LIMIT 1",new String[]{VSfaInnerClock.getCurrentDateTime4DB(),currentVisitRouteId}));
        }
    }


}

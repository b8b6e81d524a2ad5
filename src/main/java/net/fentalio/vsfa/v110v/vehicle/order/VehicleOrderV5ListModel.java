/*
 * A plain data holder with no behaviour: Bill keeps each value of an order row, the sum and the
 * date included, as an unparsed String.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

/**
 * A vehicle order as a list shows it; the order screen is handed one as ItemJson.
 */
public class VehicleOrderV5ListModel
{
    public static class Bill
    {
        public String CustomerID;
        public String CustomerName;
        public String OrderNumber;
        public String REQDeliverDate;
        public String TotalSum;
    }
}

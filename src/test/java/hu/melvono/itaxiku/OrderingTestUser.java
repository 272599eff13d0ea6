/*
 * Gives the other test classes the same starting position that OrderingTest uses, through its LAT
 * and LNG.
 */
package hu.melvono.itaxiku;

/** A new user on the order screen at Andrássy út 1, Budapest. */
class OrderingTestUser {
	static MainActivity at() throws Exception {
		return AppTestSupport.orderingUserAt(OrderingTest.LAT, OrderingTest.LNG);
	}
}

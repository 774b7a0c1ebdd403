/*
 * Stand-in for the Baidu map SDK's route end node (com.baidu.mapapi.search.MKPlanNode): the point a
 * route search starts or ends at.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPlanNode {
	public GeoPoint pt;
}

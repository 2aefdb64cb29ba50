/*
 * Carries a list of tips in a single field named events.
 */
package com.dorralio.livesafesdk.tip;

import java.util.List;

public class TipListRsp {
	public List<Tip> events;
}

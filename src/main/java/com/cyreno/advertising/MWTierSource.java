/*
 * One source of a tier: the adapter that a source entry of the tier's configuration made.
 */
package com.cyreno.advertising;

public class MWTierSource {
	public final MWAdNetAdapter adapter;

	public MWTierSource(MWAdNetAdapter adapter) {
		this.adapter = adapter;
	}
}

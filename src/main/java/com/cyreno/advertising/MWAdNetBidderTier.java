/*
 * Runs a bidding tier that pools every adapter from the base tier's backfill and sources into one
 * deduplicated list, requests them all, and tracks the adapter with the highest ready price in
 * currentAdapter. startRequests checks the display caps and calls requestOtherAdapters, which
 * issues the requests while otherActive blocks re-entry and list removal. Adapters report back
 * through requestSuccess and requestError, which update the highest bidder and call
 * checkAllRequestProcessed to tell the controller once no enabled source is still waiting. display
 * shows the best ready adapter and clears the choice after a show. Each success may also expire
 * cached MWX2 ads that are priced lower.
 */
package com.cyreno.advertising;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier {
    
    /**
     * Deduplicated union of the backfill and source adapters; it is null when neither list held an
     * adapter.
     */
    ArrayList<MWAdNetAdapter> otherSources;
    /**
     * True while requestOtherAdapters runs. During that time removeAdapter leaves otherSources
     * untouched and checkAllRequestProcessed returns early, because the for-each loop there would
     * fail if the list changed under it.
     */
    boolean otherActive;
    /**
     * Cleared by a pending request and by each display, and set once checkAllRequestProcessed
     * finds nothing outstanding.
     */
    protected boolean requestsFinished;
    int requestCount=0;
    
    public MWAdNetBidderTier(MWAdNetTier baseTier) {
        super(baseTier.controller,baseTier.config);
        select = "B";
        // Reads backfill and sources as the superclass constructor left them.
        findOtherSources();
    }

 
    
    /**
     * Detaches every adapter of the given tier, from backfill and sources alike, by clearing its
     * bidder flag and removing the tier from it.
     */
    protected static void cleanupAdapters(MWAdNetTier tier) {
        if (tier.backfill != null) {
            for (MWAdNetAdapter a:tier.backfill) {
                a.bidder = false;
                a.removeTier(tier);
            }
        }
        if (tier.sources != null) {
            for (MWTierSource s:tier.sources) {
                s.adapter.bidder = false;
                s.adapter.removeTier(tier);
            }
        }
    }
    
    
    /**
     * Appends, as a boxed Double, the price of each enabled, ready adapter that is not on screen.
     */
    protected void loadPrices(ArrayList prices) {
        try {
            if (otherSources == null || otherSources.size()==0) {
                return;
            }
            for (MWAdNetAdapter adapter:otherSources) {
                if (adapter.enabled && adapter.isAdReady() && !adapter.displaying) {
                    prices.add(Double.valueOf(adapter.getAdPrice()));
                }
            } 
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    

    /**
     * Starts from the current adapter's price and switches only on a strictly higher ready price,
     * so a tie keeps the earlier choice. For example, with the current adapter at 0.80 and ready
     * sources at 1.20 and 0.50, 1.20 wins. A current adapter that is no longer ready is not
     * cleared here, so callers null it first when they need a fresh search.
     */
    protected void findHighestBidder(Boolean print) {
        try {
            if (otherSources == null || otherSources.size()==0) {
                return;
            }
            double bid=0;
            if (currentAdapter != null) {
                bid = currentAdapter.getAdPrice();
            }
            for (MWAdNetAdapter adapter:otherSources) {
                if (adapter.enabled && adapter.isAdReady()) {
                    if (print) {
                        Log.d("AC2","***Bid Info "+adapter.getAdPrice()+" "+adapter.sourceName);
                    }
                    if (adapter.getAdPrice() > bid) {
                        currentAdapter = adapter;
                        bid = currentAdapter.getAdPrice();
                    }
                }
            }
            if (currentAdapter != null) {
                log("price="+bid+" highest bidder "+currentAdapter.sourceName);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    
	@Override
    protected void removeAdapter(MWAdNetAdapter adapter) {
        super.removeAdapter(adapter);
        if (currentAdapter == adapter) {
            currentAdapter = null;
            // Leaves the list before the search, so that it cannot be chosen again.
            if (otherSources != null && !otherActive) {
                otherSources.remove(adapter);
            }
            findHighestBidder(false);
        }
		if (otherSources == null || otherSources.size()==0) {
            return;
        }
		
        
        
		// When a post-bid adapter leaves, the last-look adapter is released only if no other
		// post-bid adapter still has lastLook at 0.
		if (adapter.postBidDelay != 0 && lastLookAdapter != null) {
			int check = 0;
			while(check < otherSources.size()) {
				MWAdNetAdapter test = otherSources.get(check);
				if (test != adapter && test.postBidDelay != 0 && test.lastLook == 0) {
					break;
				}
				check++;
			}
			if (check == otherSources.size()) {
				lastLookAdapter.lastLook = 0;
				lastLookAdapter = null;
			}
        }
		
		try {
			// Skipped while requestOtherAdapters is iterating otherSources, so the adapter then
			// stays in the list.
			if (!otherActive) {
				log(adapter.sourceName+" removed from bidder I");
				otherSources.remove(adapter);
			}
		} catch (Throwable e) {
		}
	}
    
	
	private void findOtherSources() {
		otherSources = null;
		if (backfill != null) {
			for (MWAdNetAdapter test:backfill) {
                if (otherSources==null) {
                    otherSources = new ArrayList<MWAdNetAdapter>();
                }
                if (!otherSources.contains(test)) {
                    otherSources.add(test);
                }
			}
		}
		if (sources != null) {
			for (MWTierSource source:sources) {
                if (otherSources==null) {
                    otherSources = new ArrayList<MWAdNetAdapter>();
                }
                if (!otherSources.contains(source.adapter)) {
                    otherSources.add(source.adapter);
                }
			}
		}
	}
	
	
    @Override
    protected double getAdPrice() {
        // A missing or stale bidder is dropped and the best ready source is looked up again before
        // pricing; 0 means no priced ad is ready.
        if (currentAdapter == null || !currentAdapter.isAdReady()) {
            currentAdapter = null; 
            findHighestBidder(false);
        }
        if (currentAdapter != null) {
            double price = currentAdapter.getAdPrice();
            if (price > 0) {
                return price;
            }
        }
        return 0;
    }
    

	
	
	@Override
	public void adExpired(MWAdNetAdapter adpt) {
		log("Ad expired");			
        if (currentAdapter == adpt) {
            currentAdapter = null; 
            findHighestBidder(false);
        }
	}
	

	
	private void requestOtherAdapters() {
		// Blocks re-entry from callbacks made during the loop; each return below clears the flag
		// again.
		if (otherActive) {
			log("requestOtherAdapters already active");
			return;
		}
		long start = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		if (otherSources == null || otherSources.size()==0) {
			otherActive = false;
			return;
		}
        findHighestBidder(false);
        // The best price already in hand. A non-bidding adapter whose floor is below it cannot win
        // and is skipped; for example, a held 2.00 skips a source floored at 1.50.
        double currentPrice = 0.0;
        if (currentAdapter != null) {
            currentPrice = currentAdapter.getAdPrice();
        }
		int preCached = 0;
		int requests = 0;
        MWAdNetAdapter heldLastLookAdapter = null;
        for (MWAdNetAdapter adapter:otherSources) {
            if (adapter.enabled) {
                // Only adapters without a ready ad, or ones marked last-look, get a request; ready
                // ones are refreshed if refreshOpt allows it, or else counted as pre-cached.
                if (!adapter.isAdReady() || adapter.lastLook != 0) {
                    if (!adapter.supportsBidder() && currentPrice > (adapter.priceFloor)) {
                        log("no request - high price:"+currentPrice +" price floor:"+adapter.priceFloor+" "+adapter.sourceName);
                        continue;
                    }
                    try {
                        if (adapter.lastLook == 0) {
                            requests++;
                            // A pending request without postBidSet keeps the tier unfinished until
                            // that adapter reports back.
                            boolean requestsPending = adapter.preRequest(this);
                            if (requestsPending && !adapter.postBidSet) {
                                requestsFinished = false;
                            }                            
                        } else {
                            // The last-look adapter is held back and handled after all the others;
                            // if several carry lastLook, the last one seen is kept.
                            heldLastLookAdapter = adapter;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // An adapter that throws is disabled, and the cleanup pass below then
                        // removes it.
                        adapter.enabled = false;
                    }
                } else {
                    if (adapter.refreshOpt > 0) {
                        adapter.refresh();
                        if (adapter == currentAdapter) {
                            // An adapter that is refreshing can no longer be the one shown.
                            currentAdapter = null;
                        }
                    } else {
                        preCached++;
                    }
                }
            }
            // After 2.5 seconds the loop stops, which skips the last-look step and the removal of
            // disabled adapters for this round; the answers already in are still checked.
            if (System.currentTimeMillis() - start > 2500) {
            	log("requestOtherAdapters time exceeded");
            	log("requests on "+requests+" of "+otherSources.size()+" ad sources, cached "+preCached);
				otherActive = false;
				checkAllRequestProcessed(null);
				return;
            }
        }
        
        // Handle the last-look adapter after the other sources were requested
        if (heldLastLookAdapter != null && postBidWaitCount == 0) {
            if (heldLastLookAdapter.isAdReady()) {
                if (heldLastLookAdapter.refreshOpt > 0) {
                    heldLastLookAdapter.refresh();
                    if (heldLastLookAdapter == currentAdapter) {
                        currentAdapter = null;
                    }
                }            
            } else {
                requests++;
                try {
                    heldLastLookAdapter.preRequest(this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        
		try {
			int i=0;
			while(i < otherSources.size()) {
				MWAdNetAdapter test = otherSources.get(i);
				if (test != null && !test.enabled) {
					log(test.sourceName+" removed from bidder D");
					otherSources.remove(i);
					// Steps back so that the element shifted into this index is examined next.
					i--;
				}
				i++;
			}
            findHighestBidder(false);
		} catch (Throwable e) {
		}
        otherActive = false;
		checkAllRequestProcessed(null);
        log("requestOtherAdapters time="+(System.currentTimeMillis()-start));
    	log("requests on "+requests+" of "+otherSources.size()+" ad sources, cached "+preCached);
	}

	
	
	@Override
	public boolean display() {
		lastSourceDisplayed = null;
		boolean displayed = false;
		try {
            // A missing or stale bidder is dropped and looked up again; if none is found, the last
            // enabled, ready source in the list is used.
            if (currentAdapter == null || !currentAdapter.isAdReady()) {
                currentAdapter = null;
                findHighestBidder(false);
            }
            if (currentAdapter == null && otherSources != null) {
                for (MWAdNetAdapter other:otherSources) {
                    if (other.enabled && other.isAdReady()) {
                        currentAdapter = other;
                    }
				}
			}
			if (currentAdapter != null) {
				displayed = currentAdapter.preDisplay(this);
			} else {
				return false;
			}
			if (displayed) {
				lastAdTime = SystemClock.uptimeMillis();
				lastSourceDisplayed = currentAdapter;
                // displayed is true here, so the bidder is always cleared after a show and the
                // next display searches again.
                if (displayed || !requestInProgress) {
                    currentAdapter = null;
                }
				requestsFinished = false;
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
				controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return displayed;
	}
    
    
	
	@Override
	public boolean startRequests() {
		log("startRequests");
		// For example, with dailyCap 5, savedDailyDisplays 3 and displays 2, the sum 3+2 reaches
		// the cap and no requests start.
		if (sessionCap > 0 && displays >= sessionCap) {
            return false;
		}
		if (dailyCap > 0 && (displays+savedDailyDisplays) >= dailyCap) {
            return false;
        }
		requestCount++;
        selectedByBackfill = false;
        backfillPosition = -1;
        noBackfillOnError = true;
		try {
			requestOtherAdapters();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	

	
    
    @Override
    protected void requestError(MWAdNetAdapter adpt) {   
        try {
            log("requestError source="+adpt.sourceName);
            requestInProgress = false;
            if (currentAdapter == adpt) {
                currentAdapter = null;
            }
            checkAllRequestProcessed(adpt);
        } catch(Throwable e) {
        }
    }
    
    
    void checkAllRequestProcessed(MWAdNetAdapter reportingAdapter) {
        try {
            // Nothing is reported while the request loop still runs, or when the reporting adapter
            // has a post-bid delay. Otherwise the tier is finished once no enabled source has a
            // request in flight without postBidSet.
            if (otherActive || (reportingAdapter != null && reportingAdapter.postBidDelay > 0)) {
                return;
            }
            int i=0;
            while(i < otherSources.size()) {
                MWAdNetAdapter source = otherSources.get(i);
                if (source != null && source.enabled) {
                    if (source.requestInProgress && !source.postBidSet) {
                        return;
                    }
                }
                i++;
            }
            requestsFinished = true;
            controller.bidderRequestsFinished();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    
    void attemptMWXCacheReduction(MWAdNetAdapter newAdapter) {
        try {
        	// Runs only when the controller enables cache reduction and the tier has at least
        	// three sources.
        	if (!controller.mwxReduceCache || otherSources == null || otherSources.size() < 3) {
                return;
            }
            // bestPrice comes from the new adapter's getHighest(true); a value of 0 or less stops
            // the reduction here.
            double bestPrice = newAdapter.getHighest(true);
            if (bestPrice <= 0.0) {
                return;
            }
            for (int i=0; i < otherSources.size(); i++) {
                MWAdNetAdapter test = otherSources.get(i);
                // Only ready, refreshable MWX2 ads that are not refreshing, just displayed or on
                // screen are candidates. One priced above 0 but below bestPrice is expired; for
                // example, 1.50 against 2.00 is expired, while 2.50 is kept.
                if (test != newAdapter && test.netName.equals("MWX2") && test.isAdReady() && test.refreshOpt > 0 && 
                        !test.refreshing && !test.justDisplayed && !test.displaying) {
                    double testPrice = test.getAdPrice();
                    if (testPrice <= 0.0 || testPrice >= bestPrice) {
                        continue;
                    }
                    log("expiring ad cache price="+testPrice+" second="+bestPrice);
					test.expireCachedAd();
                }
            }
            // The controller's fast ad gets the same price test when it is ready and not
            // displaying.
            if (controller.fastAd != null && controller.fastAd.isAdReady() && 
                    !controller.fastAd.displaying) {
                if (controller.fastAd.getAdPrice() < bestPrice) {
                     controller.fastAd.expireCachedAd();
                }
            }
        } catch(Throwable e) {
            controller.logCriticalError("exception in attemptMWXCacheReduction", e);
        }        
    }
    
    
    
	@Override
	void requestSuccess(MWAdNetAdapter adpt) {
		try {
		    double price = adpt.getAdPrice();
		    log("requestSuccess source="+adpt.sourceName+" price="+price);
			// A bidder is looked up first, so a new success competes with the best ready ad
			// instead of filling an empty slot; a tie keeps the existing bidder.
			if (currentAdapter == null) {
				findHighestBidder(false);
			}
			if (currentAdapter == null) {
				log("Source "+adpt.sourceName+" new high bidder");
				currentAdapter = adpt;			
			} else if (price > currentAdapter.getAdPrice()) {
			    log("Source "+adpt.sourceName+" new high bidder");
			    currentAdapter = adpt;
			}
			requestInProgress = false;
			checkAllRequestProcessed(adpt);
			attemptMWXCacheReduction(adpt);
		} catch(Throwable e) {
		}
	}
	
	
}

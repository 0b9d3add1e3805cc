/*
 * Picks the campaigns to run at a moment: those with a positive limit that are active then. When
 * several have a limit, it keeps a frequency-ranked set fitting a 60-unit slot, then orders them
 * by how soon each is due again, pushing the previous campaign last.
 */
package cloud.dorvitia.planner.model

fun List<Campaign>.filterAndSort(time: Long, campaignLastShowTime: MutableMap<Long, Long>, previousCampaign: Long): List<Campaign> {
    val limited = this.filter { it.limit > 0 }
    return if (limited.size > 1) {
        var fillSlot = 0.0
        limited.filter { it.startTime <= time && it.endTime >= time }
                .sortedWith(Comparator { o1, o2 ->
                    val r = o2.campaignFrAndPeriod!!.frequency.compareTo(o1.campaignFrAndPeriod!!.frequency)
                    if (r == 0) {
                        o1.id.compareTo(o2.id)
                    } else {
                        r
                    }
                })
                .filter {
                    //filter by slot size
                    val duration = (it.campaignFrAndPeriod!!.avgDuration * it.campaignFrAndPeriod!!.frequency).toFloat()
                    when {
                        // Greedy fill: shares 40, 30, 15 keep 40, drop 30 (total would be 70),
                        // then keep 15 (total 55).
                        fillSlot >= 60.0 -> false
                        fillSlot + duration > 60.0 -> {
                            when {
                                // An oversized first campaign is still kept alone.
                                fillSlot == 0.0 -> {
                                    fillSlot += duration
                                    true
                                }
                                else -> {
                                    false
                                }
                            }
                        }
                        else -> {
                            //include
                            fillSlot += duration
                            true
                        }
                    }
                }.sortedWith(Comparator { o1, o2 ->
                    when (previousCampaign) {
                        o1.id -> 1
                        o2.id -> -1
                        else -> {
                            val o1LastTime = campaignLastShowTime[o1.id] ?: 0L
                            val o2LastTime = campaignLastShowTime[o2.id] ?: 0L
                            // Wait left is period times 1000 minus time since last show;
                            // never-shown campaigns count elapsed time from 0.
                            val o1NextWantTime = (o1.campaignFrAndPeriod!!.periodFr * 1000.0).toLong() - (time - o1LastTime)
                            val o2NextWantTime = (o2.campaignFrAndPeriod!!.periodFr * 1000.0).toLong() - (time - o2LastTime)
                            // Ties, including all overdue campaigns clamped to 0, fall back to
                            // higher frequency first.
                            val r = maxOf(0L, o1NextWantTime).compareTo(maxOf(0L, o2NextWantTime))
                            if (r == 0) {
                                when (previousCampaign) {
                                    o1.id -> 1
                                    o2.id -> -1
                                    else -> o2.campaignFrAndPeriod!!.frequency.compareTo(o1.campaignFrAndPeriod!!.frequency)
                                }
                            } else
                                r
                        }
                    }
                })
    } else {
        // With one or no limited campaign, only the time window applies.
        limited.filter { it.startTime <= time && it.endTime >= time }
    }
}

/*
 * Defines one piece of equipment: a catalog of every item type, held in static tables shared by
 * all instances, plus the stats rolled for one copy. loadData fills the tables once from the equip
 * text resource, appending one entry per row, so a single row index from findIndex addresses the
 * same item in every table. The quality constructor rolls a quality, then scales the main and sub
 * stats and adds random bonus slots from that row. render and describe turn an instance or a
 * catalog row into display text, enhance raises stats from materials, and the getters and
 * checkRequirements combine the stored fields for combat and equip checks. Every table lookup
 * relies on loadData having run, which the id constructors and findIndex trigger.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;

public class EquipItem {
    /**
     * Source of uid values; starts at 1 and increases by one each time nextUid is called.
     */
    private static int nextUid = 1;
    public static byte maxEnhance = 10;
    /**
     * Text colour for each quality, indexed by quality minus one, so quality must be 1 to 3 when
     * render uses it.
     */
    public static final int[] qualityColors = (new int[] {
                                                  0x302E2E, 0x1212E8, 0xB21515
                                              });
    /**
     * Item names, one per catalog row; loadData only reads the file again while this is null.
     */
    public static String[] names;
    private static String[] iconPaths;
    /**
     * Tier byte per catalog row, read by getTier.
     */
    public static byte tiers[];
    public static byte[][] equipIcons;
    /**
     * Two icon code bytes per iconPath row, indexed by itemId minus one rather than by catalog
     * row.
     */
    public static byte[][] icons;
    private static short[] itemIds;
    public static short[] buyPrice;
    private static short[] minorBonus;
    private static short[] rareBonus;
    public static short[] sellPrice;
    public static short[][] roleLimits;
    /**
     * Per row: element 0 is the main stat type (1 is attack, 2 is defense) and element 1 its base
     * value.
     */
    private static short[][] mainStats;
    /**
     * Per row, a list of requirement rows, each either {1, level} or {2, subtype, amount}; null
     * means none.
     */
    private static short[][][] requirements;
    /**
     * Percent weights for quality 1 and 2 used by the rolling constructor; anything above their
     * sum rolls quality 3.
     */
    public static byte qualityWeights[];
    /**
     * Per row: element 0 is a sub stat type code from 1 to 10 and element 1 its base value.
     */
    private static short[][] subStats;
    private static String tags[];
    /**
     * When false, render omits the requirement text and canEquip ignores the requirement result.
     */
    boolean showRequirements = true;
    public short itemId;
    public byte quality;
    public byte enhanceLevel = 0;
    /**
     * Holds the rolled main stat for both attack and defense items; render and the totals add the
     * matching enhance field to it.
     */
    public short baseAttack;
    public short baseHp;
    public short baseMp;
    public short speedBonus;
    public short luckBonus;
    public short magicBonus;
    public short critBonus;
    public short dodgeBonus;
    public short hitBonus;
    public short blockBonus;
    /**
     * The enhanceX fields only grow through enhance and start at zero.
     */
    public short enhanceAttack;
    public short enhanceDefense;
    public short enhanceHp;
    public short enhanceMp;
    /**
     * Bonus slots one to four are labelled with Combatant.statNames 7 to 10 in render, and only
     * quality 2 and 3 items fill them.
     */
    public short bonusStatOne;
    public short bonusStatTwo;
    public short bonusStatThree;
    public short bonusStatFour;
    /**
     * Rare slots mirror the bonus slots but are filled only on quality 3 items.
     */
    public short rareStatOne;
    public short rareStatTwo;
    public short rareStatThree;
    public short rareStatFour;
    public byte marker = 0;
    /**
     * Instance id taken from nextUid when the item is built.
     */
    public int uid;

    /**
     * Builds an empty item with only a uid; the catalog is not loaded and every stat stays zero.
     */
    public EquipItem() {
        this.uid = nextUid();
    }

    /**
     * Sets the catalog id without rolling anything, so quality stays 0 and render shows no quality
     * prefix or bonus lines.
     */
    public EquipItem(int itemId) {
        loadData();
        this.itemId = (short)itemId;
        this.uid = nextUid();
    }

    /**
     * A quality of zero or less means roll one; values above zero are stored as given and then
     * drive the stat scaling below.
     */
    public EquipItem(int itemId, int quality) {
        loadData();
        this.itemId = (short) itemId;
        this.uid = nextUid();
        if (quality <= 0) {
            // Roll the quality against the configured quality weights
            int roll = HudRenderer.randomInRange(1, 100);
            // Each heaven level adds 20 to the roll, pushing it toward the higher bands. With
            // weights 60 and 30, a roll of 50 gives quality 1, but at heaven level 1 it becomes 70
            // and gives quality 2.
            if (SmsShop.heavenLevel > 0) {
                roll += SmsShop.heavenLevel * 20;
            }
            // Bands are cumulative: 1 to w0 is quality 1, up to w0 plus w1 is quality 2, and
            // everything above, including rolls pushed past 100, is quality 3.
            if (roll <= qualityWeights[0]) {
                this.quality = 1;
            } else if (roll <= qualityWeights[0] + qualityWeights[1]) {
                this.quality = 2;
            } else {
                int totalWeight = qualityWeights[0] + qualityWeights[1] +
                                  qualityWeights[2];
                this.quality = 3;
            }
        } else {
            this.quality = (byte) quality;
        }
        // All stat rolling is skipped when the id is not in the catalog, leaving the stats at
        // zero.
        short index = findIndex(this.itemId);
        if (index >= 0) {
            // The scale percentage picked for the main stat is reused for the sub stat, so both
            // grow together; if the main stat row has fewer than two values it stays at 100.
            short scale = 100;
            if (mainStats[index].length >= 2) {
                // Quality picks the range of the percentage: 100 to 115, 125 to 140, or 150 to
                // 165. For a base of 40 and quality 2 with a scale of 130, baseAttack becomes 40 *
                // 130 / 100 = 52.
                if (this.quality == 1) {
                    scale = (short) HudRenderer.randomInRange(100, 115);
                    this.baseAttack = (short) (mainStats[index][1]
                                               * scale / 100);
                } else if (this.quality == 2) {
                    scale = (short) HudRenderer.randomInRange(125, 140);
                    this.baseAttack = (short) (mainStats[index][1]
                                               * scale / 100);
                } else if (this.quality == 3) {
                    scale = (short) HudRenderer.randomInRange(150, 165);
                    this.baseAttack = (short) (mainStats[index][1]
                                               * scale / 100);
                }
            }
            // The sub stat type code selects which field receives the scaled value; codes outside
            // 1 to 10 leave every sub field at zero.
            if (subStats[index][0] == 1) {
                // Type 1 divides one scaled total at random between HP and MP. A total of 20 with
                // a random part of 7 gives 7 HP and 13 MP.
                short total = (short) (scale * subStats[index][1]
                                       / 100);
                short part = (short) HudRenderer
                             .randomInRange(0, total);
                this.baseHp = part;
                this.baseMp = (short) (total - part);
            } else if (subStats[index][0] == 3) {
                short value = (short) (scale * subStats[index][1]
                                       / 100);
                this.baseHp = value;
            } else if (subStats[index][0] == 2) {
                short value = (short) (scale * subStats[index][1]
                                       / 100);
                this.baseMp = value;
            } else if (subStats[index][0] == 4) {
                this.magicBonus = (short) (scale * subStats[index][1]
                                           / 100);
            } else if (subStats[index][0] == 5) {
                this.speedBonus = (short) (scale * subStats[index][1]
                                           / 100);
            } else if (subStats[index][0] == 6) {
                this.critBonus = (short) (scale * subStats[index][1]
                                          / 100);
            } else if (subStats[index][0] == 7) {
                this.dodgeBonus = (short) (scale * subStats[index][1]
                                           / 100);
            } else if (subStats[index][0] == 8) {
                this.hitBonus = (short) (scale * subStats[index][1]
                                         / 100);
            } else if (subStats[index][0] == 9) {
                this.blockBonus = (short) (scale * subStats[index][1]
                                           / 100);
            } else if (subStats[index][0] == 10) {
                this.luckBonus = (short) (scale * subStats[index][1]
                                          / 100);
            }
            // Quality 2 fills one random slot out of four with the minor bonus raised by a random
            // 1 to 50 percent. A minor bonus of 10 with 30 percent gives 10 + 10 * 30 / 100 = 13.
            int roll;
            if (this.quality == 2) {
                roll = (byte) HudRenderer.randomInRange(1, 4);
                if (roll == 1) {
                    this.bonusStatOne = (short) (minorBonus[index]
                                                 + minorBonus[index]
                                                 * HudRenderer.randomInRange(1, 50)
                                                 / 100);
                } else if (roll == 2) {
                    this.bonusStatTwo = (short) (minorBonus[index]
                                                 + minorBonus[index]
                                                 * HudRenderer.randomInRange(1, 50)
                                                 / 100);
                } else if (roll == 3) {
                    this.bonusStatThree = (short) (minorBonus[index]
                                                   + minorBonus[index]
                                                   * HudRenderer.randomInRange(1, 50)
                                                   / 100);
                } else if (roll == 4) {
                    this.bonusStatFour = (short) (minorBonus[index]
                                                  + minorBonus[index]
                                                  * HudRenderer.randomInRange(1, 50)
                                                  / 100);
                }
            } else if (this.quality == 3) {
                // Quality 3 first rolls a minor bonus slot exactly as quality 2 does. The slots
                // are still zero on a new object, so the addition works out to a plain assignment.
                roll = (byte) HudRenderer.randomInRange(1, 4);
                if (roll == 1) {
                    this.bonusStatOne = (short)
                                        (this.bonusStatOne + (short) (minorBonus[index]
                                                + minorBonus[index]
                                                * HudRenderer.randomInRange(1, 50)
                                                / 100));
                } else if (roll == 2) {
                    this.bonusStatTwo = (short)
                                        (this.bonusStatTwo + (short) (minorBonus[index]
                                            + minorBonus[index]
                                            * HudRenderer.randomInRange(1, 50)
                                            / 100));
                } else if (roll == 3) {
                    this.bonusStatThree = (short)
                                          (this.bonusStatThree + (short) (minorBonus[index]
                                            + minorBonus[index]
                                            * HudRenderer.randomInRange(1, 50)
                                            / 100));
                } else if (roll == 4) {
                    this.bonusStatFour = (short)
                                         (this.bonusStatFour + (short) (minorBonus[index]
                                             + minorBonus[index]
                                             * HudRenderer.randomInRange(1, 50)
                                             / 100));
                }
                //Random additional talent

                roll = (byte) HudRenderer.randomInRange(1, 4);
                // A second, separate roll picks one of four rare slots and gives it the rare bonus
                // plus the same 1 to 50 percent increase. The rare slot may share its number with
                // the minor slot.
                if (roll == 1) {
                    this.rareStatOne = (short)
                                       ((short) (rareBonus[index]
                                                 + rareBonus[index] * HudRenderer.randomInRange(1, 50)
                                                 / 100)
                                        + this.rareStatOne);
                } else if (roll == 2) {
                    this.rareStatTwo = (short)
                                       ((short) (rareBonus[index]
                                                 + rareBonus[index] * HudRenderer.randomInRange(1, 50)
                                                 / 100)
                                        + this.rareStatTwo);
                } else if (roll == 3) {
                    this.rareStatThree = (short)
                                         ((short) (rareBonus[index]
                                                   + rareBonus[index] * HudRenderer.randomInRange(1, 50)
                                                   / 100)
                                          + this.rareStatThree);
                } else if (roll == 4) {
                    this.rareStatFour = (short)
                                        ((short) (rareBonus[index]
                                                  + rareBonus[index] * HudRenderer.randomInRange(1, 50)
                                                  / 100)
                                         + this.rareStatFour);
                }
            }
            // Newly rolled items always start unenhanced and unmarked.
            this.enhanceLevel = 0;
            this.marker = 0;
        }
    }

    /**
     * Returns the counter value before the increment, narrowed to short, so the first call returns
     * 1.
     */
    public static short nextUid() {
        nextUid += 1;
        return (short) (nextUid - 1);

    }


    /**
     * Linear search that loads the catalog first if needed. It returns -1 when itemId is zero or
     * negative, when the id is not found, or when the tables did not load.
     */
    public static short findIndex(int itemId) {
        if (itemIds == null) {
            loadData();
        }

        short found = -1;
        for (short idx = 0; itemId > 0 && itemIds != null && idx < itemIds.length; ++idx) {
            if (itemIds[idx] == itemId) {
                found = idx;
                break;
            }
        }

        return found;
    }

    /**
     * Builds a catalog description from a row index rather than an instance: name, stat ranges,
     * requirements and allowed roles. The index must be a valid row, because names and mainStats
     * are read before any check.
     */
    public static String describe(int index) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(names[index]);
        String statName = null;
        if (mainStats[index][0] == 1) {
            statName = Combatant.statNames[2];
        } else if (mainStats[index][0] == 2) {
            statName = Combatant.statNames[3];
        }
        //主属性
        if (statName != null) {
            // The range shown runs from 100 to 165 percent of the base value, the lowest and
            // highest scale the rolling constructor can pick. A base of 40 shows "40-66".
            buffer.append(" " + statName + (mainStats[index][1]
                                            * 100 / 100) + "-" + (mainStats[index][1]
                                                    * 165 / 100));

            statName = null;
        }

        // Sub stat type codes pick their label here; types 1 and 3 both use statNames[0].
        if (subStats[index][0] == 1) {
            statName = Combatant.statNames[0];
        } else if (subStats[index][0] == 2) {
            statName = Combatant.statNames[1];
        } else if (subStats[index][0] == 3) {
            statName = Combatant.statNames[0];
        } else if (subStats[index][0] == 4) {
            statName = Combatant.statNames[4];
        } else if (subStats[index][0] == 5) {
            statName = Combatant.statNames[7];
        } else if (subStats[index][0] == 6) {
            statName = Combatant.statNames[8];
        } else if (subStats[index][0] == 7) {
            statName = Combatant.statNames[9];
        } else if (subStats[index][0] == 8) {
            statName = Combatant.statNames[10];
        } else if (subStats[index][0] == 9) {
            statName = Combatant.statNames[5];
        } else if (subStats[index][0] == 10) {
            statName = Combatant.statNames[6];
        }

        if (statName != null) {
            buffer.append(" " + statName + (subStats[index][1]
                                            * 100 / 100) + "-" + (subStats[index][1]
                                                    * 165 / 100));
        }
        // Each requirement row is {1, level} for a character level or {2, subtype, amount} for a
        // stat minimum with subtype 1 to 4, and one text piece is appended per row.
        if (index >= 0 && requirements != null && requirements[index] != null) {
            buffer.append(" 装备需求：");
            short[][] vals = requirements[index];
            String req = " 装备需求：";
            for (int req_idx = 0; req_idx < vals.length; req_idx++) {
                byte req_type = (byte) vals[req_idx][0];
                if (req_type == 1) {
                    req = "人物等级" + vals[req_idx][1];
                } else if (req_type == 2) {
                    byte req_subType = (byte) vals[req_idx][1];
                    short req_typeReq = vals[req_idx][2];
                    if (req_subType == 1) {
                        req = " " + Combatant.statNames[7]
                              + req_typeReq;
                    } else if (req_subType == 2) {
                        req = " " + Combatant.statNames[8]
                              + req_typeReq;
                    } else if (req_subType == 3) {
                        req = " " + Combatant.statNames[9]
                              + req_typeReq;
                    } else if (req_subType == 4) {
                        req = " " + Combatant.statNames[10]
                              + req_typeReq;
                    }
                }

                buffer.append(req);
            }
        }
        // Role ids are turned into display names through GameData.findRoleIndex and
        // GameData.roleNames and appended one after another.
        if (roleLimits != null) {
            if (roleLimits[index] != null) {
                short[] equipmentRequirements = roleLimits[index];

                buffer.append(" " + " 可装备角色：");
                String roleName;
                for (int r = 0; r < equipmentRequirements.length; ++r) {
                    short roleId = equipmentRequirements[r];
                    short roleIndex = GameData.findRoleIndex(roleId);
                    roleName = GameData.roleNames[roleIndex];
                    buffer.append(roleName);
                }
            }
        }
        return buffer.toString();

    }

    /**
     * Loads the catalog only while names is null, so later calls cost nothing. Any exception stops
     * the load and is printed, and the arrays keep whatever rows were appended before it.
     */
    public static void loadData() {
        try {

            if (names == null) {
                //Load all equipment data
                String text = ResourceUtil.loadTextAuto("/bin/equip.txt");
                String[][] equipData = ResourceUtil.readStringTable(text,
                                       "equip:", "end", (String) null, "\t");
                // Icon paths and icon codes
                String[][] iconIdx = ResourceUtil.readStringRows(text,
                                     "iconPath:", "end", "=");
                if (iconIdx != null) {
                    for (int i = 0; i < iconIdx.length; ++i) {
                        // Icon paths and codes are kept only when GameSettings.panShowType is
                        // above 1; otherwise they stay null, getImage returns null and getIconCode
                        // returns {0, 0}.
                        if (GameSettings.panShowType > 1) {
                            iconPaths = ResourceUtil.appendString(iconPaths,
                                        iconIdx[i][0]);
                            byte[] iconRow = new byte[] {
                                ResourceUtil.parseByte(iconIdx[i][1]),
                                ResourceUtil.parseByte(iconIdx[i][2])
                            };
                            // Each icon row keeps the two code bytes from columns 1 and 2 after
                            // the path.
                            icons = ResourceUtil.appendByteRow(icons, iconRow);
                        }
                    }
                }
                // Quality weights
                qualityWeights = ResourceUtil.readByteValues(text, "equippro:",
                                 "end", "=");
                // Every append below adds exactly one entry per row, so each table stays aligned
                // with itemIds, and the index returned by findIndex reads the same item
                // everywhere.
                if (equipData != null) {
                    // Sized to the full row count so requirements and roleLimits stay indexed
                    // like the other tables. Rows whose column 11 is "0" keep a null entry,
                    // meaning no requirement.
                    requirements = new short[equipData.length][][];
                    roleLimits = new short[equipData.length][];
                    // Columns per row: 0 id, 1 name, 2 tier, 3 main stats, 4 sub stats, 5 minor
                    // bonus, 6 rare bonus, 7 classes, 8 tags, 9 sell price, 10 buy price, 11
                    // requirements, and an optional 12 for role limits.
                    for (short itemRowIdx = 0; itemRowIdx < equipData.length;
                            ++itemRowIdx) {
                        //load the item identity
                        itemIds = ResourceUtil.appendShort(itemIds,
                                                           ResourceUtil.parseShort(
                                                                   equipData[itemRowIdx][0]));
                        //Name of item loaded
                        names = ResourceUtil.appendString(names,
                                                          equipData[itemRowIdx][1]);
                        //Load the items tier
                        tiers = ResourceUtil.appendByte(tiers,
                                                        ResourceUtil.parseByte(
                                                                equipData[itemRowIdx][2]));
                        //item main stats based on short row
                        mainStats = ResourceUtil.appendShortRow(mainStats,
                                                                ResourceUtil.getShortArrayValue(
                                                                        equipData[itemRowIdx][3], ","));
                        //item sub stats
                        subStats = ResourceUtil.appendShortRow(subStats,
                                                               ResourceUtil.getShortArrayValue(
                                                                       equipData[itemRowIdx][4], ","));
                        //Load the minor bonus
                        minorBonus = ResourceUtil.appendShort(minorBonus,
                                                              ResourceUtil.parseShort(
                                                                      equipData[itemRowIdx][5]));
                        // rare bonus
                        rareBonus = ResourceUtil.appendShort(rareBonus,
                                                             ResourceUtil.parseShort(
                                                                     equipData[itemRowIdx][6]));
                        // Column 7 is split on commas into a byte row per item.
                        equipIcons = ResourceUtil.appendByteRow(equipIcons,
                                                                    ResourceUtil.getByteArrayValue(equipData[itemRowIdx][7], ","));
                        // Tags for the equipment
                        tags = ResourceUtil.appendString(tags,
                                                         equipData[itemRowIdx][8]);
                        // Sell price
                        sellPrice = ResourceUtil.appendShort(sellPrice,
                                                             ResourceUtil.parseShort(equipData[itemRowIdx][9]));
                        // Buy price (short); shops charge half of it
                        buyPrice = ResourceUtil.appendShort(buyPrice,
                                                          ResourceUtil.parseShort(equipData[itemRowIdx][10]));
                        //requirements to wear the associated equipment
                        if (!equipData[itemRowIdx][11].equals("0")) {
                            // Requirement text is split on "|" into entries and on "," into
                            // values, which gives the rows that checkRequirements, render and
                            // describe read.
                            requirements[itemRowIdx] = ResourceUtil.parseShortRows(equipData[itemRowIdx][11], "|", ",");
                        }
                        // Column 12 is optional. Without it, or with "0", the row's roleLimits
                        // entry stays null.
                        if (equipData[itemRowIdx].length >= 13 &&
                                !equipData[itemRowIdx][12].equals("0")) {
                            // role limits
                            roleLimits[itemRowIdx] = ResourceUtil.getShortArrayValue(
                                                     equipData[itemRowIdx][12], ",");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the icon path at itemId minus one, so it only works if item ids start at 1 and
     * follow the iconPath row order.
     */
    public static Bitmap2 getImage(int itemId) {
        return iconPaths != null ? ResourceCache
               .loadImage(iconPaths[itemId - 1], 1) : null;
    }

    /**
     * Returns a fresh two-byte code from the icon table at itemId minus one, or {0, 0} when icons
     * were not loaded.
     */
    public static byte[] getIconCode(int itemId) {
        byte[] ret = null;
        if (icons != null) {
            ret = new byte[] {
                icons[itemId - 1][0], icons[itemId
                                            - 1][1]
            };
        } else {
            ret = new byte[] {
                0, 0
            };
        }

        return ret;
    }

    /**
     * With mode 0 and a panel, each piece of text goes to panel.setText as its own coloured
     * segment and the returned string holds only the quality, name and level. In any other mode,
     * the pieces are joined into the returned string with "，". The item id must be in the catalog,
     * because names and mainStats are read with the row index unchecked.
     */
    public final String render(TextFlowPanel panel, int mode) {
        StringBuffer sb = new StringBuffer();
        short iIndex = findIndex(this.itemId);
        // Quality 0, as left by the id-only constructor, adds no prefix.
        if (this.quality == 1) {
            sb.append("[普通]");
        } else if (this.quality == 2) {
            sb.append("[精致]");
        } else if (this.quality == 3) {
            sb.append("[天赐]");
        }

        sb.append(names[iIndex]);

        sb.append("+" + this.enhanceLevel);
        if ((mode == 0) && (panel != null)) {
            // The title uses the quality colour, and every later segment uses the same fixed grey
            // value.
            int color = qualityColors[(this.quality
                                       - 1)];
            panel.setText(sb.toString(), null, color);
        }
        // Main stat type 1 shows attack as baseAttack plus enhanceAttack; type 2 shows defense as
        // baseAttack plus enhanceDefense.
        short mainType = mainStats[iIndex][0];

        if (mainType == 1) {
            String stat = Combatant.statNames[2] + "+"
                          + (this.baseAttack + this.enhanceAttack);
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + stat, null, 3618615);
            } else {
                sb.append("，" + stat);
            }
        } else if (mainType == 2) {
            String stat = Combatant.statNames[3] + "+"
                          + (this.baseAttack + this.enhanceDefense);
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + stat, null, 3618615);
            } else {
                sb.append("，" + stat);
            }
        }

        String line;
        if (this.critBonus > 0) {
            line = Combatant.statNames[7] + "+"
                   + this.critBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.dodgeBonus > 0) {
            line = Combatant.statNames[8] + "+"
                   + this.dodgeBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.hitBonus > 0) {
            line = Combatant.statNames[9] + "+"
                   + this.hitBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.blockBonus > 0) {
            line = Combatant.statNames[10] + "+"
                   + this.blockBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        // HP and MP lines include the enhance amounts and appear only when the total is positive.
        if (this.baseHp + this.enhanceHp > 0) {
            line = Combatant.statNames[0] + "+"
                   + (this.baseHp + this.enhanceHp);
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.baseMp + this.enhanceMp > 0) {
            line = Combatant.statNames[1] + "+"
                   + (this.baseMp + this.enhanceMp);
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.magicBonus > 0) {
            line = Combatant.statNames[4] + "+"
                   + this.magicBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.speedBonus > 0) {
            line = Combatant.statNames[5] + "+"
                   + this.speedBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        if (this.luckBonus > 0) {
            line = Combatant.statNames[6] + "+"
                   + this.luckBonus;
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" " + line, null, 3618615);
            } else {
                sb.append("，" + line);
            }
        }

        // Bonus slot lines appear only for quality 2 and 3, and each only when its value is
        // positive.
        if ((this.quality == 2) || (this.quality == 3)) {
            if (this.bonusStatOne > 0) {
                line = Combatant.statNames[7] + "+"
                       + this.bonusStatOne;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(" " + line, null, 3618615);
                } else {
                    sb.append("，" + line);
                }
            }

            if (this.bonusStatTwo > 0) {
                line = Combatant.statNames[8] + "+"
                       + this.bonusStatTwo;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(" " + line, null, 3618615);
                } else {
                    sb.append("，" + line);
                }
            }

            if (this.bonusStatThree > 0) {
                line = Combatant.statNames[9] + "+"
                       + this.bonusStatThree;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(" " + line, null, 3618615);
                } else {
                    sb.append("，" + line);
                }
            }

            if (this.bonusStatFour > 0) {
                line = Combatant.statNames[10] + "+"
                       + this.bonusStatFour;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(" " + line, null, 3618615);
                } else {
                    sb.append("，" + line);
                }
            }
        }

        // Rare slot lines carry a leading space instead of the "，" separator used by the lines
        // above.
        if (this.quality == 3) {
            if (this.rareStatOne > 0) {
                line = " " + Combatant.statNames[7] + "+"
                       + this.rareStatOne;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(line, null, 3618615);
                } else {
                    sb.append(line);
                }
            }

            if (this.rareStatTwo > 0) {
                line = " " + Combatant.statNames[8] + "+"
                       + this.rareStatTwo;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(line, null, 3618615);
                } else {
                    sb.append(line);
                }
            }

            if (this.rareStatThree > 0) {
                line = " " + Combatant.statNames[9] + "+"
                       + this.rareStatThree;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(line, null, 3618615);
                } else {
                    sb.append(line);
                }
            }

            if (this.rareStatFour > 0) {
                line = " " + Combatant.statNames[10] + "+"
                       + this.rareStatFour;
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(line, null, 3618615);
                } else {
                    sb.append(line);
                }
            }
        }

        // Requirement text is built with the same row rules as describe, but only when
        // showRequirements is set.
        if (this.showRequirements && (iIndex >= 0)
                && (requirements != null)
                && (requirements[iIndex] != null)) {
            if ((mode == 0)
                    && (panel != null)) {
                panel.setText(" 装备需求：", null, 3618615);
            } else {
                sb.append(" 装备需求：");
            }

            short[][] reqs = requirements[iIndex];
            line = " 装备需求：";
            for (int r = 0; r < reqs.length; ++r) {
                byte reqType = (byte) reqs[r][0];

                if (reqType == 1) {
                    line = "人物等级"
                           + reqs[r][1];
                } else if (reqType == 2) {
                    byte subType = (byte) reqs[r][1];
                    short required = reqs[r][2];
                    if (subType == 1) {
                        line = " " + Combatant.statNames[7]
                               + required;
                    } else if (subType == 2) {
                        line = " " + Combatant.statNames[8]
                               + required;
                    } else if (subType == 3) {
                        line = " " + Combatant.statNames[9]
                               + required;
                    } else if (subType == 4) {
                        line = " " + Combatant.statNames[10]
                               + required;
                    }
                }

                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(line, null, 3618615);
                } else {
                    sb.append(line);
                }
            }
        }

        // Allowed role names are resolved through GameData; in text mode a space is added before
        // every name except the last.
        if (roleLimits != null) {
            if (roleLimits[iIndex] != null) {
                short[] roles = roleLimits[iIndex];
                if ((mode == 0)
                        && (panel != null)) {
                    panel.setText(" 可装备角色：", null, 3618615);
                } else {
                    sb.append(" " + " 可装备角色：");
                }

                String roleName;
                for (int r = 0; r < roles.length; ++r) {
                    short roleId = roles[r];
                    short roleIndex = GameData.findRoleIndex(roleId);
                    roleName = GameData.roleNames[roleIndex];
                    if ((mode == 0)
                            && (panel != null)) {
                        panel.setText(roleName, null, 3618615);
                    } else {
                        if (r != roles.length - 1) {
                            sb.append(" ");
                        }

                        sb.append(roleName);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Adds the quality of every material, narrowed to byte, and lets the type code of the first
     * material pick the stat. materialIds must hold at least one id. The level goes up by one even
     * when the type code matches no case, and a summary message is then shown through GameCanvas.
     */
    public final void enhance(short[] materialIds) {
        StringBuffer message = new StringBuffer();
        message.append("装备强化成功！|");
        byte total = 0;

        for (int i = 0; i < materialIds.length; ++i) {
            total = (byte) (total
                            + GameData.matQualities[GameData.findMatIndex(materialIds[(byte) i])]);
        }

        switch (GameData.matTypeCodes[GameData.findMatIndex(materialIds[0])]) {
        case 2:
            // Attack gain is 3 * (total + level): total 4 at level 2 gives 18.
            int attackGain = 3 * (total + this.enhanceLevel);
            this.enhanceAttack += attackGain;
            message.append(Combatant.statNames[2] + " +" + attackGain + "|");
            break;
        case 4:
            // Defense gain is 3 * level + total: total 4 at level 2 gives 10.
            int defenseGain = 3 * this.enhanceLevel + total;
            this.enhanceDefense += defenseGain;
            message.append(Combatant.statNames[3] + " +" + defenseGain + "|");
            break;
        case 5:
            // HP gains three times and MP two times (total + level): total 4 at level 2 gives 18
            // HP and 12 MP.
            int gain = total + this.enhanceLevel;
            this.enhanceHp += gain * 3;
            this.enhanceMp += gain << 1;
            message.append(Combatant.statNames[0] + " +" + gain * 3 + "|");
            message.append(Combatant.statNames[1] + " +" + (gain << 1) + "|");
            break;
        default:
            break;
        }

        ++this.enhanceLevel;
        message.append("装备强化到+ " + this.enhanceLevel);
        GameCanvas.instance.showMessage(message.toString(), (byte) 0, 0);
    }

    /**
     * Returns {role allowed, requirements met}. The role flag becomes true only when the row lists
     * role limits that include the frame of the hero selected in MenuScreen, not the combatant
     * argument. The requirement flag starts true, and any requirement row that is not met clears
     * it.
     */
    public final boolean[] checkRequirements(Combatant combatant) {
        short index = findIndex(this.itemId);
        boolean[] result = new boolean[2];
        result[1] = true;

        if (index >= 0) {
            if ((roleLimits != null)
                    && (roleLimits[index] != null)) {
                if (ResourceUtil.containsShort(roleLimits[index],
                                               MenuScreen.heroes[MenuScreen.heroIndex].frame)) {
                    result[0] = true;
                } else {
                    result[0] = false;
                }
            }

            if ((requirements != null)
                    && (requirements[index] != null)) {
                short[][] reqs = requirements[index];

                for (int r = 0; r < reqs.length; ++r) {
                    byte reqType = (byte) reqs[r][0];
                    if (reqType == 1) {
                        // Type 1 compares statValues[0] with the required level. Type 2 subtypes 1
                        // to 4 compare the combatant's total HP, MP, attack and defense bonuses
                        // with the amount.
                        if (combatant.statValues[0] < reqs[r][1]) {
                            result[1] = false;
                        }
                    } else if (reqType == 2) {
                        byte subType = (byte) reqs[r][1];
                        short required = reqs[r][2];
                        if (subType == 1) {
                            if (combatant.totalHpBonus() < required) {
                                result[1] = false;
                            }
                        } else if (subType == 2) {
                            if (combatant.totalMpBonus() < required) {
                                result[1] = false;
                            }
                        } else if (subType == 3) {
                            if (combatant.totalAtkBonus() < required) {
                                result[1] = false;
                            }
                        } else if ((subType == 4)
                                   && (combatant.totalDefBonus() < required)) {
                            result[1] = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Computes an amount from the same material sum and first-material type code without changing
     * the item. Type 2 gives 3 * total * (level + 1), so total 4 at level 2 gives 36. Types 4 and
     * 5 give 2 * total * (level + 1), which is 24 for the same values, and any other type gives 0.
     */
    public final short enhanceGain(short[] materialIds) {
        byte total = 0;

        byte value;
        for (int i = 0; i < materialIds.length; ++i) {
            value = GameData.matQualities[GameData
                                      .findMatIndex(materialIds[(byte) i])];
            total = (byte) (total + value);
        }

        value = GameData.matTypeCodes[GameData.findMatIndex(materialIds[0])];
        return value == 2 ? (short) (3 * total
                                     * (this.enhanceLevel + 1))
               : (value == 4 ? (short) (2 * total
                                        * (this.enhanceLevel + 1))
                  : (value == 5 ? (short) (2 * total
                                           * (this.enhanceLevel + 1)) : 0));
    }

    /**
     * Calls checkRequirements twice. When showRequirements is set, both flags must be true;
     * otherwise only the role flag decides.
     */
    public final boolean canEquip(Combatant combatant) {
        boolean allowed = checkRequirements(combatant)[0];
        return this.showRequirements && !checkRequirements(combatant)[1] ? false : allowed;
    }


    /**
     * Each getBonus method adds the base sub stat, minor bonus and rare bonus for the same slot.
     */
    public final int getBonusOne() {
        return this.critBonus + this.bonusStatOne + this.rareStatOne;
    }

    public final int getBonusTwo() {
        return this.dodgeBonus + this.bonusStatTwo + this.rareStatTwo;
    }

    public final int getBonusThree() {
        return this.hitBonus + this.bonusStatThree + this.rareStatThree;
    }

    public final int getBonusFour() {
        return this.blockBonus + this.bonusStatFour + this.rareStatFour;
    }

    /**
     * Attack items add 2 * bonusOne to their main stat; other items give only 2 * bonusOne.
     * baseAttack 52, enhanceAttack 18 and bonusOne 13 give 96.
     */
    public final int getAttackTotal() {
        short index = findIndex(this.itemId);
        return mainStats[index][0] == 1
               ? this.baseAttack + this.enhanceAttack
               + (this.getBonusOne() << 1)
               : this.getBonusOne() << 1;
    }

    /**
     * Defense items add 3 * bonusTwo to baseAttack plus enhanceDefense; other items give only 3 *
     * bonusTwo.
     */
    public final int getDefenseTotal() {
        short index = findIndex(this.itemId);
        return mainStats[index][0] == 2
               ? this.baseAttack + this.enhanceDefense
               + 3 * this.getBonusTwo() : 3 * this.getBonusTwo();
    }

    /**
     * Slot two counts ten times toward HP.
     */
    public final int getHpTotal() {
        return this.baseHp + this.enhanceHp + 10 * this.getBonusTwo();
    }

    /**
     * The shift by three multiplies slot four by 8 before adding it to MP.
     */
    public final int getMpTotal() {
        return this.baseMp + this.enhanceMp + (this.getBonusFour() << 3);
    }

    /**
     * Integer division halves slot three, so a value of 5 adds 2 to speed.
     */
    public final short getSpeedTotal() {
        return (short) (this.speedBonus + this.getBonusThree() / 2);
    }

    /**
     * Luck adds half of slot four, rounded down by integer division.
     */
    public final short getLuckTotal() {
        return (short) (this.luckBonus + this.getBonusFour() / 2);
    }

    public final short getMagicTotal() {
        return (short) (this.magicBonus + this.getBonusThree());
    }

    /**
     * Returns 0 for items not in the catalog instead of reading the tier table.
     */
    public final byte getTier() {
        short index = findIndex(this.itemId);
        return (byte) (index >= 0 ? tiers[index] : 0);

    }

}

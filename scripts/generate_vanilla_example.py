#!/usr/bin/env python3
"""Writes MMDLib's vanilla extensions: mmdlib:crushing recipes for vanilla blocks the crackhammer breaks
(#mmdlib:crackhammer_crushable: ores, stones, cobblestones, gravels), as data/mmdlib/recipe/<name>_crushing.json
under --output. data/VanillaExampleData runs it on GatherDataEvent and copies the data/ files into the pack
output. --minecraft-assets names the game's unpacked assets; the recipes do not depend on them (art stays in
static resources). Python 3 standard library only."""
import argparse
import json
import os

# (name, input items, result item, count)
CRUSHING = [
    ("iron_ore", ["iron_ore", "deepslate_iron_ore"], "raw_iron", 2),
    ("copper_ore", ["copper_ore", "deepslate_copper_ore"], "raw_copper", 2),
    ("gold_ore", ["gold_ore", "deepslate_gold_ore"], "raw_gold", 2),
    ("stone", ["stone"], "cobblestone", 1),
    ("cobblestone", ["cobblestone"], "gravel", 1),
    ("gravel", ["gravel"], "sand", 1),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--output", required=True, help="staging directory the data/ files are written to")
    parser.add_argument("--minecraft-assets", help="the game's unpacked assets (not needed for the recipes)")
    args = parser.parse_args()
    if args.minecraft_assets is not None and not os.path.isdir(args.minecraft_assets):
        parser.error("--minecraft-assets is not a directory: " + args.minecraft_assets)
    folder = os.path.join(args.output, "data", "mmdlib", "recipe")
    os.makedirs(folder, exist_ok=True)
    for name, inputs, result, count in CRUSHING:
        recipe = {
            "type": "mmdlib:crushing",
            "ingredient": [{"item": "minecraft:" + item} for item in inputs],
            "result": {"id": "minecraft:" + result, "count": count},
        }
        with open(os.path.join(folder, name + "_crushing.json"), "w", encoding="utf-8", newline="\n") as out:
            json.dump(recipe, out, indent=2)
            out.write("\n")


if __name__ == "__main__":
    main()

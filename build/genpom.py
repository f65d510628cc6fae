#!/usr/bin/env python3
"""Writes app-pom.xml and build/aars/pom.xml from build/app.in.xml, build/aars.in.xml,
build/aars.txt and build/jars.txt.

build/aars unpacks each AAR (dependency:copy, then jar xf) into target/aars/<groupId>.<artifactId>; the app takes its
classes.jar as a system dependency."""
import os
here = os.path.dirname(os.path.abspath(__file__))


def coords(name):
    for line in open(os.path.join(here, name)):
        line = line.strip()
        if line and not line.startswith("#"):
            yield line.split(":")


items, deps = [], []
for g, a, v in coords("aars.txt"):
    items.append(f"""                <artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>
                  <destFileName>{g}.{a}.aar</destFileName></artifactItem>""")
    deps.append(f"""    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><scope>system</scope>
      <systemPath>${{project.build.directory}}/aars/{g}.{a}/classes.jar</systemPath></dependency>""")
for g, a, v in coords("jars.txt"):
    deps.append(f"""    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>""")
app = open(os.path.join(here, "app.in.xml")).read().replace("<!--DEPENDENCIES-->", "\n".join(deps))
open(os.path.join(here, "..", "app-pom.xml"), "w").write(app)
aars = open(os.path.join(here, "aars.in.xml")).read().replace("<!--AAR_ITEMS-->", "\n".join(items))
os.makedirs(os.path.join(here, "aars"), exist_ok=True)
open(os.path.join(here, "aars", "pom.xml"), "w").write(aars)

cd target/dependency
for f in *.aar;do unzip -qod $f.d $f;unzip -qod ../classes $f.d/classes.jar;done
aapt p -fm --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $(printf ' -S %s' ../../src/main/res */res) --extra-packages $(grep -hoP 'package="\K[^"]*' */AndroidManifest.xml|tr \\n :) -J . -F app.ap_
javac -d ../classes $(find -name R.java)

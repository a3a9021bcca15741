# Run by Maven before compiling: the AARs' classes, and with aapt2 their R classes and the resource
# apk that Robolectric reads.
set -e
cd target
mkdir -p x res gen
for a in aar/*.aar; do
  n=x/$(basename $a .aar)
  unzip -qo $a -d $n && unzip -qo $n/classes.jar -d classes
  sed -i '/android:lStar/d' $n/res/values/values.xml 2>/dev/null || true
  [ -d $n/res ] && aapt2 compile --dir $n/res -o res/${n#x/}.zip
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)
done
aapt2 link -o res.apk --manifest ../src/main/AndroidManifest.xml -A ../src/main/assets --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --java gen --extra-packages ${p#:} res/*.zip
javac -nowarn -d classes $(find gen -name R.java)

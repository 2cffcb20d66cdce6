// Stand-in for the class that the data binding compiler makes for each app (it needs the Android
// Gradle plugin, which this Maven build has not): ViewDataBinding reads TARGET_MIN_SDK when it loads.
package android.databinding;

class DataBinderMapper {
	static final int TARGET_MIN_SDK = 14;
}

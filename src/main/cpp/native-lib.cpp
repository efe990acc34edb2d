// native-lib: the JNI side of NativeLib. Each entry returns a java.util.HashMap<String, String>
// whose "result" is "0" on success, "1" for an image that can't be read, "2" for a face model
// that doesn't load, "3" for corners that are missing or not numeric and "4" for an output that
// can't be written.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdlib>
#include <string>
#include <vector>

#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

// The four corners, in the order the quadrilateral is walked: top left, top right, bottom right,
// bottom left.
const char *const kCornerKeys[4][2] = {
        {"top_left_x", "top_left_y"}, {"top_right_x", "top_right_y"},
        {"bottom_right_x", "bottom_right_y"}, {"bottom_left_x", "bottom_left_y"}};

std::string toString(JNIEnv *env, jstring value) {
    if (value == nullptr) return "";
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string text(chars);
    env->ReleaseStringUTFChars(value, chars);
    return text;
}

struct ResultMap {
    JNIEnv *env;
    jobject map;
    jmethodID put;

    explicit ResultMap(JNIEnv *env) : env(env) {
        jclass cls = env->FindClass("java/util/HashMap");
        map = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
        put = env->GetMethodID(cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    }

    void set(const std::string &key, const std::string &value) {
        jstring k = env->NewStringUTF(key.c_str());
        jstring v = env->NewStringUTF(value.c_str());
        env->DeleteLocalRef(env->CallObjectMethod(map, put, k, v));
        env->DeleteLocalRef(k);
        env->DeleteLocalRef(v);
    }

    void set(const std::string &key, double value) { set(key, std::to_string(value)); }

    jobject done(const char *code) {
        set("result", code);
        return map;
    }
};

// Orders four points as top left, top right, bottom right, bottom left.
std::vector<cv::Point2f> orderCorners(const std::vector<cv::Point2f> &points) {
    std::vector<cv::Point2f> ordered(4);
    auto bySum = [](const cv::Point2f &a, const cv::Point2f &b) { return a.x + a.y < b.x + b.y; };
    auto byDiff = [](const cv::Point2f &a, const cv::Point2f &b) { return a.y - a.x < b.y - b.x; };
    ordered[0] = *std::min_element(points.begin(), points.end(), bySum);
    ordered[2] = *std::max_element(points.begin(), points.end(), bySum);
    ordered[1] = *std::min_element(points.begin(), points.end(), byDiff);
    ordered[3] = *std::max_element(points.begin(), points.end(), byDiff);
    return ordered;
}

// The largest convex four-sided outline in the image, or the image's own corners.
std::vector<cv::Point2f> findDocument(const cv::Mat &image) {
    cv::Mat gray, edges;
    cv::cvtColor(image, gray, cv::COLOR_BGR2GRAY);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat());

    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    std::vector<cv::Point> best;
    double bestArea = image.total() * 0.02;
    for (const auto &contour : contours) {
        std::vector<cv::Point> approx;
        cv::approxPolyDP(contour, approx, 0.02 * cv::arcLength(contour, true), true);
        double area = std::fabs(cv::contourArea(approx));
        if (approx.size() == 4 && cv::isContourConvex(approx) && area > bestArea) {
            bestArea = area;
            best = approx;
        }
    }
    float w = image.cols - 1, h = image.rows - 1;
    if (best.empty()) return {{0, 0}, {w, 0}, {w, h}, {0, h}};
    std::vector<cv::Point2f> points(best.begin(), best.end());
    return orderCorners(points);
}

// Reads one corner coordinate from the Java map; false when it is missing or not numeric.
bool readCoordinate(JNIEnv *env, jobject corners, jmethodID get, jmethodID toStringId, const char *key, float &out) {
    jstring k = env->NewStringUTF(key);
    jobject value = env->CallObjectMethod(corners, get, k);
    env->DeleteLocalRef(k);
    if (value == nullptr) return false;
    std::string text = toString(env, (jstring) env->CallObjectMethod(value, toStringId));
    char *end = nullptr;
    out = std::strtof(text.c_str(), &end);
    return !text.empty() && *end == '\0' && std::isfinite(out);
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL
Java_com_obtazo_image_1upscaler_NativeLib_detectCorners(JNIEnv *env, jclass, jstring imagePath) {
    ResultMap result(env);
    cv::Mat image = cv::imread(toString(env, imagePath), cv::IMREAD_COLOR);
    if (image.empty()) return result.done("1");
    std::vector<cv::Point2f> corners = findDocument(image);
    for (int i = 0; i < 4; i++) {
        result.set(kCornerKeys[i][0], corners[i].x);
        result.set(kCornerKeys[i][1], corners[i].y);
    }
    return result.done("0");
}

extern "C" JNIEXPORT jobject JNICALL
Java_com_obtazo_image_1upscaler_NativeLib_cropCorners(JNIEnv *env, jclass, jstring inputImagePath,
                                                       jstring outputImagePath, jobject corners) {
    ResultMap result(env);
    if (corners == nullptr) return result.done("3");
    jmethodID get = env->GetMethodID(env->GetObjectClass(corners), "get",
                                     "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID toStringId = env->GetMethodID(env->FindClass("java/lang/Object"), "toString", "()Ljava/lang/String;");
    std::vector<cv::Point2f> quad(4);
    for (int i = 0; i < 4; i++) {
        if (!readCoordinate(env, corners, get, toStringId, kCornerKeys[i][0], quad[i].x) ||
            !readCoordinate(env, corners, get, toStringId, kCornerKeys[i][1], quad[i].y)) {
            return result.done("3");
        }
    }
    cv::Mat image = cv::imread(toString(env, inputImagePath), cv::IMREAD_COLOR);
    if (image.empty()) return result.done("1");

    float width = std::max(cv::norm(quad[1] - quad[0]), cv::norm(quad[2] - quad[3]));
    float height = std::max(cv::norm(quad[3] - quad[0]), cv::norm(quad[2] - quad[1]));
    std::vector<cv::Point2f> target = {{0, 0}, {width - 1, 0}, {width - 1, height - 1}, {0, height - 1}};
    cv::Mat cropped;
    cv::warpPerspective(image, cropped, cv::getPerspectiveTransform(quad, target),
                        cv::Size((int) std::lround(width), (int) std::lround(height)));
    bool written = false;
    try {
        written = cv::imwrite(toString(env, outputImagePath), cropped);
    } catch (const cv::Exception &) {
    }
    return result.done(written ? "0" : "4");
}

extern "C" JNIEXPORT jobject JNICALL
Java_com_obtazo_image_1upscaler_NativeLib_detectFaces(JNIEnv *env, jclass, jstring modelPath,
                                                       jstring imagePath) {
    ResultMap result(env);
    cv::CascadeClassifier classifier;
    bool loaded = false;
    try {
        loaded = classifier.load(toString(env, modelPath));
    } catch (const cv::Exception &) {
    }
    if (!loaded) return result.done("2");
    cv::Mat image = cv::imread(toString(env, imagePath), cv::IMREAD_GRAYSCALE);
    if (image.empty()) return result.done("1");

    cv::equalizeHist(image, image);
    std::vector<cv::Rect> faces;
    classifier.detectMultiScale(image, faces, 1.1, 5, 0, cv::Size(30, 30));
    result.set("face_count", std::to_string(faces.size()));
    for (size_t i = 0; i < faces.size(); i++) {
        std::string prefix = "face_" + std::to_string(i) + "_";
        result.set(prefix + "x1", faces[i].x);
        result.set(prefix + "x2", faces[i].x + faces[i].width);
        result.set(prefix + "y1", faces[i].y);
        result.set(prefix + "y2", faces[i].y + faces[i].height);
    }
    return result.done("0");
}

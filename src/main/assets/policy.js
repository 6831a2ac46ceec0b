function put(c, s) {
    var e = document.getElementsByClassName(c);
    for (var i = 0; i < e.length; i++) e[i].textContent = s;
}
function setCompany(s) { put('company', s); }
function textModify(s) { put('app', s); }
function setQQ(s) { put('qq', s); }

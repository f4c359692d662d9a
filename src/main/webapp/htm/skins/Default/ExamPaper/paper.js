// 显示试题：tx_arr（题型）与 tm_arr（试题）由 /exam/.../tm_<id>.js 给出
function showPaper() {
	var h = '', n = 0;
	if (typeof tm_arr == 'undefined') {
		document.getElementById('paper').innerHTML = '没有抽到试题';
		return;
	}
	for (var i = 0; i < tx_arr.length; i++) {
		var tx = tx_arr[i];
		h += '<h4>' + tx[2] + '（' + tx[3] + '，每题' + tx[1] + '分）</h4>';
		for (var j = 0; j < tm_arr.length; j++) {
			var tm = tm_arr[j];
			if (tm[1] != tx[0]) continue;
			n++;
			h += '<p>' + n + '. ' + tm[2] + '</p>';
			var opts = tx[4] == '3' ? ['对', '错'] : tm[5].split(';');
			for (var k = 0; k < opts.length; k++) {
				var v = tx[4] == '3' ? String(1 - k) : String.fromCharCode(97 + k);
				h += '<label><input type="' + (tx[4] == '2' ? 'checkbox' : 'radio') + '" name="tm_' + tm[0] + '" value="' + v + '">'
					+ (tx[4] == '3' ? '' : String.fromCharCode(65 + k) + '. ') + opts[k] + '</label><br>';
			}
		}
	}
	document.getElementById('paper').innerHTML = h;
}
